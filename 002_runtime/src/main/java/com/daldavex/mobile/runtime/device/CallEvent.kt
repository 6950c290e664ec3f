package com.daldavex.mobile.runtime.device

/** Something that happened on a call, fed through [CallMachine]. */
sealed interface CallEvent {
    /**
     * Only valid on an OUTBOUND call that is still DIALLING.
     */
    data object RemoteRinging : CallEvent         // OUTBOUND: the far end is ringing
    data object Answered : CallEvent
    /**
     * One event covers both directions: true holds an ACTIVE call, false resumes a HELD one.
     */
    data class Held(val held: Boolean) : CallEvent
    data class Muted(val muted: Boolean) : CallEvent
    data class Routed(val route: AudioRoute) : CallEvent
    data class Dtmf(val digit: Char) : CallEvent
    /**
     * Allowed from any live state; the caller supplies the disposition, e.g. from
     * dispositionForLocalHangup.
     */
    data class HungUp(val disposition: CallDisposition) : CallEvent
    /** The far end ended the call, with an optional detail. */
    data class RemoteEnded(
        val disposition: CallDisposition,
        val detail: String? = null,
    ) : CallEvent
}
