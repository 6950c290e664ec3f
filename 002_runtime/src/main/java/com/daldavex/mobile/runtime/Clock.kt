package com.daldavex.mobile.runtime

/** Injectable time source. */
interface Clock {
    fun nowUtcIso(): String
    /**
     * Monotonic milliseconds for measuring durations; not comparable with nowUtcIso.
     */
    fun elapsedMillis(): Long
}
