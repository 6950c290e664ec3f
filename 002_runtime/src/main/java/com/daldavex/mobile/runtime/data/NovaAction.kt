package com.daldavex.mobile.runtime.data

/**
 * A concrete on-device action Nova has carried out in service of a request.
 */
sealed interface NovaAction {
    /**
     * Stands for no action, and is the default on a turn, so every turn carries an action and
     * callers need no null check.
     */
    data object None : NovaAction
    /** Placed a call. */
    data class PlacedCall(val number: String, val name: String?) : NovaAction
    /** Sent a message. */
    data class SentMessage(val number: String, val name: String?, val body: String) : NovaAction
    /** Opened an on-device app. */
    data class OpenApplication(val appId: String, val name: String) : NovaAction
}
