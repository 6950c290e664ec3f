/*
 * Wall time as ISO-8601 UTC from Instant; elapsed milliseconds from nanoTime.
 */
package com.daldavex.mobile.runtime

import java.time.Instant

class DesktopClock : Clock {
    override fun nowUtcIso(): String = Instant.now().toString()
    override fun elapsedMillis(): Long = System.nanoTime() / 1_000_000
}
