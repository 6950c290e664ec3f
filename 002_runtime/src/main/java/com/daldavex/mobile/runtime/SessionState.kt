/*
 * wire is the constant's name, used in SESSION_ journal events.
 */
package com.daldavex.mobile.runtime

enum class SessionState {
    SIGNED_OUT, LOCKED, ACTIVE;

    val wire: String get() = name
}
