package com.daldavex.mobile.runtime.line

/**
 * Outcome of a carrier operation.
 */
sealed interface LineResult<out T> {
    /**
     * Carries the operation's value; no detail text accompanies success.
     */
    data class Ok<T>(val value: T) : LineResult<T>

    /**
     * Refusal or failure. [reason] says what went wrong;
     * [detail] is optional operator-facing prose that names the fix.
     */
    data class Failed(val reason: String, val detail: String? = null) : LineResult<Nothing>
}
