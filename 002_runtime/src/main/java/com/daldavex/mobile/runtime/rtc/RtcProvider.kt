package com.daldavex.mobile.runtime.rtc

import com.daldavex.mobile.runtime.device.AudioRoute
import kotlinx.coroutines.flow.StateFlow

/**
 * The realtime-call abstraction.
 *
 * Both [join] and [setAudioRoute] return whether they took effect.
 */
interface RtcProvider {
    /**
     * Current lifecycle phase; a failed join pairs with a non-null failure carrying the reason.
     */
    val state: StateFlow<RtcState>

    /** Everyone else currently in the room, excluding the local user. */
    val peers: StateFlow<List<RtcPeer>>

    /** Non-null when the last join attempt failed, with a reason worth showing. */
    val failure: StateFlow<RtcFailure?>

    /**
     * Reflects the last applied microphone setting, updated through setMicrophoneEnabled.
     */
    val microphoneEnabled: StateFlow<Boolean>

    /** Connect to [ticket]'s room. Returns true once the room is joined. */
    suspend fun join(ticket: RtcTicket): Boolean

    /**
     * Ends the current room session; expected to move state toward CLOSED.
     */
    suspend fun leave()

    /** Turn the local microphone on or off. */
    suspend fun setMicrophoneEnabled(enabled: Boolean)

    /** Switch the audio output route. Returns whether the route took effect. */
    suspend fun setAudioRoute(route: AudioRoute): Boolean

    /** Send one DTMF digit down a live SIP leg. */
    suspend fun sendDtmf(digit: Char): Boolean
}
