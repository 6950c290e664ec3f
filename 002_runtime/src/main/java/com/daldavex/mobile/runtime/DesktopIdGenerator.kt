/*
 * Supplies random version-4 UUID strings from java.util.UUID.
 */
package com.daldavex.mobile.runtime

import java.util.UUID

class DesktopIdGenerator : IdGenerator {
    override fun uuid4(): String = UUID.randomUUID().toString()
}
