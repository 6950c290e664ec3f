package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * There is no carrier.
 *
 * This does not pretend to be a phone. It is a call-state machine with a
 * simulated far end, so the call logic — the transitions, the timers, the
 * single-live-call rule, the failure modes — can be driven and tested
 * deterministically.
 */
class SimulatedTelephonyProvider(
    private val clock: Clock,
    private val ids: IdGenerator,
    private val scope: CoroutineScope,
    private val audio: SimulatedAudioProvider,
    private val haptics: SimulatedHapticProvider,
    /** Where a finished call is reported. */
    private val onCallEnded: (Call) -> Unit,
) : BaseDeviceProvider("telephony", "simulated telephony (no carrier)"), TelephonyProvider {

    private val _calls = MutableStateFlow<List<Call>>(emptyList())
    override val calls: StateFlow<List<Call>> = _calls.asStateFlow()

    private val _active = MutableStateFlow<Call?>(null)
    override val active: StateFlow<Call?> = _active.asStateFlow()

    /** The provisioned line this body may dial, or null when nothing is
     * provisioned. The simulation never carries a number. */
    override var line: String? = null
        private set

    // One ring-out timer per incoming call, so ending one call leaves the others' timers running.
    private val ringTimeouts = ConcurrentHashMap<String, Job>()

    /** Nothing to check; there is no radio. */
    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject = reading {
            put("line", line ?: "NOT_PROVISIONED")
            put("calls_this_session", _calls.value.size)
            put("live_call", _active.value?.state?.wire ?: "")
            put("carrier", "NONE — simulated; no SignalWire, no PSTN")
            put("simulated", true)
        }

    private fun put(call: Call) {
        // Replacing by id keeps at most one entry per call and moves the updated call to the end,
        // so "most recent" for the live-call fallback means most recently changed.
        _calls.value = _calls.value.filterNot { it.id == call.id } + call
        // The live call is always the live one; when it ends, the most recent
        // still-live call slides into its place.
        _active.value = if (call.isLive) call else _calls.value.lastOrNull { it.isLive }
        // An ended call cancels only its own ring-out timer.
        if (!call.isLive) {
            ringTimeouts.remove(call.id)?.cancel()
            onCallEnded(call)
        }
    }

    /** Feed a client intent through the machine; events the machine rejects
     * are ignored. */
    internal fun apply(callId: String, event: CallEvent) {
        // Unknown ids are dropped silently, as are transitions the machine refuses, so callers
        // never see an error for a stale or finished call.
        val current = _calls.value.firstOrNull { it.id == callId } ?: return
        val next = try {
            CallMachine.transition(current, event, clock.elapsedMillis())
        } catch (_: CallTransitionError) {
            return
        }
        put(next)
    }

    override suspend fun dial(number: String, displayName: String?): Call {
        // Only one call lives; a second dial ends the first first.
        _active.value?.let { if (it.isLive) hangUp(it.id) }
        val call = Call(
            id = ids.uuid4(),
            number = number,
            displayName = displayName,
            direction = CallDirection.OUTBOUND,
            state = CallState.DIALLING,
            startedAtMs = clock.elapsedMillis(),
        )
        put(call)
        haptics.play(Haptic.CLICK)
        // Each step re-enters through apply, so a call that was hung up or failed during either
        // delay is not revived: the machine rejects the event, or the RINGING check skips it.
        scope.launch {
            // Total simulated setup is 900 ms to ringing plus 3200 ms of ringing, about 4.1 s
            // before the far end answers.
            delay(900)
            apply(call.id, CallEvent.RemoteRinging)
            delay(3200)
            // Ring long enough to be felt, then the far end answers — the
            // states are real, the far end is not.
            val stillThere = _calls.value.firstOrNull { it.id == call.id }
            if (stillThere?.state == CallState.RINGING) {
                apply(call.id, CallEvent.Answered)
                haptics.play(Haptic.TICK)
            }
        }
        return call
    }

    fun injectIncoming(number: String, displayName: String? = null, ringForMs: Long = 22_000L): Call {
        val call = Call(
            id = ids.uuid4(),
            number = number,
            displayName = displayName,
            direction = CallDirection.INBOUND,
            state = CallState.INCOMING,
            startedAtMs = clock.elapsedMillis(),
        )
        put(call)
        haptics.play(Haptic.THUD)
        // An unanswered incoming rings out and becomes a MISSED call.
        ringTimeouts[call.id] = scope.launch {
            delay(ringForMs)
            val stillThere = _calls.value.firstOrNull { it.id == call.id }
            // The state check stops a call that was answered or ended in the meantime from being
            // marked MISSED.
            if (stillThere?.state == CallState.INCOMING) {
                apply(call.id, CallEvent.RemoteEnded(CallDisposition.MISSED, "caller gave up"))
            }
        }
        return call
    }

    fun injectRemoteHangup(detail: String = "far end hung up") {
        val call = _active.value ?: return
        apply(call.id, CallEvent.RemoteEnded(
            if (call.connectedAtMs != null) CallDisposition.COMPLETED else CallDisposition.BUSY,
            detail,
        ))
    }

    fun injectMediaFailure() {
        val call = _active.value ?: return
        apply(call.id, CallEvent.RemoteEnded(CallDisposition.FAILED, "RTC media failure"))
    }

    override suspend fun answer(callId: String) {
        // The timer is cancelled before the transition so it cannot fire a MISSED event against a
        // call that is being answered.
        ringTimeouts.remove(callId)?.cancel()
        apply(callId, CallEvent.Answered)
        haptics.play(Haptic.CLICK)
    }

    override suspend fun hangUp(callId: String) {
        val call = _calls.value.firstOrNull { it.id == callId } ?: return
        apply(callId, CallEvent.HungUp(CallMachine.dispositionForLocalHangup(call)))
        haptics.play(Haptic.TICK)
    }

    override suspend fun setHeld(callId: String, held: Boolean) {
        apply(callId, CallEvent.Held(held))
    }

    override suspend fun setMuted(callId: String, muted: Boolean) {
        apply(callId, CallEvent.Muted(muted))
    }

    override suspend fun setRoute(callId: String, route: AudioRoute) {
        // The call only records the new route when the audio provider accepted it, so call state
        // and audio routing stay in step.
        if (audio.setRoute(route)) apply(callId, CallEvent.Routed(route))
    }

    override suspend fun sendDtmf(callId: String, digit: Char) {
        apply(callId, CallEvent.Dtmf(digit))
        haptics.play(Haptic.TICK)
    }
}
