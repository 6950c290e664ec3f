package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Makes the [Ringer] and [HapticProvider] reflect an INCOMING call, and stops
 * the moment that stops being true.
 *
 * Ringing begins when an inbound call appears in INCOMING, and ends when the
 * active call is no longer an inbound INCOMING one. Matching by call id means
 * a genuinely new ring still starts.
 */
class CallRinger(
    private val telephony: TelephonyProvider,
    private val ringer: Ringer,
    private val settings: RingSettings,
    private val haptics: HapticProvider?,
    private val scope: CoroutineScope,
) {

    private var job: Job? = null

    /**
     * Id of the call currently ringing, or null when silent; it gates both start and stop.
     */
    private var ringingFor: String? = null

    /** Begin watching. Idempotent. */
    fun start() {
        // Guards against launching a second collector that would ring twice.
        if (job?.isActive == true) return
        job = scope.launch {
            telephony.active.collect { call -> apply(call) }
        }
    }

    /** Stop watching and silence. */
    fun stop() {
        job?.cancel()
        job = null
        // Stops any ring left over once collection is cancelled, since no further update will
        // arrive to clear it.
        silence()
    }

    internal fun apply(call: Call?) {
        val ringing =
            call != null && call.state == CallState.INCOMING &&
                call.direction == CallDirection.INBOUND
        if (!ringing) {
            silence()
            return
        }
        // Repeated updates for the same INCOMING call must not restart the tone or replay the
        // haptic.
        if (ringingFor == call.id) return // one ring per call, not one per tick
        // Recorded before ringing starts, so a call with both tone and vibration off still counts
        // as handled.
        ringingFor = call.id
        val ring = settings.ring.value
        // Vibration is independent of the tone and may be on while the tone
        // is off.
        if (ring.audible) ringer.startRinging(ring.tone, ring.volume)
        // Vibration is one THUD per call, not a repeating pattern.
        if (ring.vibrate) haptics?.play(Haptic.THUD)
    }

    private fun silence() {
        // Makes silence a no-op when nothing is ringing, so stopRinging runs once per ring.
        if (ringingFor == null) return
        ringingFor = null
        ringer.stopRinging()
    }
}
