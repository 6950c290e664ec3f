/*
 * Implements RtcProvider so that no call ever connects: join records an rtc_unavailable failure
 * carrying the given reason, sets state to FAILED and returns false, while audio-route and DTMF
 * calls return false.
 */
package com.daldavex.mobile.runtime.rtc

import com.daldavex.mobile.runtime.device.AudioRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class UnavailableRtcProvider(
    private val why: String = "no media stack on this platform",
) : RtcProvider {
    private val _state = MutableStateFlow(RtcState.IDLE)
    override val state: StateFlow<RtcState> = _state
    private val _peers = MutableStateFlow<List<RtcPeer>>(emptyList())
    override val peers: StateFlow<List<RtcPeer>> = _peers
    private val _failure = MutableStateFlow<RtcFailure?>(null)
    override val failure: StateFlow<RtcFailure?> = _failure
    private val _mic = MutableStateFlow(false)
    override val microphoneEnabled: StateFlow<Boolean> = _mic

    override suspend fun join(ticket: RtcTicket): Boolean {
        _failure.value = RtcFailure("rtc_unavailable", why)
        _state.value = RtcState.FAILED
        return false
    }

    /**
     * Sets CLOSED whatever the prior state, including after a failed join or none.
     */
    override suspend fun leave() {
        _state.value = RtcState.CLOSED
    }

    /**
     * Ignores the requested value and keeps the flow false, so observers never see the microphone
     * enabled.
     */
    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        _mic.value = false
    }

    override suspend fun setAudioRoute(route: AudioRoute): Boolean = false

    override suspend fun sendDtmf(digit: Char): Boolean = false
}
