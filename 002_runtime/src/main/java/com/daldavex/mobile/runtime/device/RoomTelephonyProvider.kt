package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.RtcProvider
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
 * Telephony over the Ambient Line: the line service puts the caller into the line's room, and
 * this machine joins the same room through [rtc]. There is no second handset, so mute and hold
 * are the machine muting and holding itself.
 *
 * Inbound calls are found by polling the line service while watching; the far end leaving the
 * room ends the call.
 */
class RoomTelephonyProvider(
    // Internal so the peer watcher can leave the room when the far end has left.
    internal val rtc: RtcProvider,
    private val lines: AmbientLineClient,
    private val clock: Clock,
    private val ids: IdGenerator,
    private val scope: CoroutineScope,
    private val enrollmentId: () -> String,
    private val provisionedLineId: () -> String?,
    /** Where a finished call is reported. */
    private val onCallEnded: (Call) -> Unit,
) : BaseDeviceProvider("telephony", "ambient line (room)"), TelephonyProvider {

    private val _calls = MutableStateFlow<List<Call>>(emptyList())
    override val calls: StateFlow<List<Call>> = _calls.asStateFlow()

    // Internal so the peer watcher can read the live call.
    internal val _active = MutableStateFlow<Call?>(null)
    override val active: StateFlow<Call?> = _active.asStateFlow()

    private val _detail = MutableStateFlow<String?>(null)
    /** What the line last said, in a few words, for the console. */
    val detail: StateFlow<String?> = _detail.asStateFlow()

    /** Read on every use, so a line set after wiring is picked up without rebuilding. */
    override val line: String?
        get() = provisionedLineId()?.takeIf { it.isNotBlank() }

    private var watching: Job? = null

    /** Nothing to check up front; reachability shows in [detail]. */
    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject = reading {
        put("line", line ?: "NOT_PROVISIONED")
        put("calls_this_session", _calls.value.size)
        put("live_call", _active.value?.state?.wire ?: "")
        put("watching", watching?.isActive == true)
    }

    override fun attach(): Boolean = super.attach().also { startWatching() }

    override fun detach(): Boolean {
        stopWatching()
        return super.detach()
    }

    /** Poll the line for waiting calls and follow the room's peers. Idempotent. */
    fun startWatching() {
        if (watching?.isActive == true) return
        watching = scope.launch {
            launch { rtc.peers.collect(RoomPeerWatcher(this@RoomTelephonyProvider)) }
            while (true) {
                poll()
                delay(POLL_MS)
            }
        }
    }

    fun stopWatching() {
        watching?.cancel()
        watching = null
    }

    private suspend fun poll() {
        val line = line ?: run { _detail.value = "no line provisioned"; return }
        when (val r = lines.waiting(line, enrollmentId())) {
            is AmbientLineClient.Answer.No -> _detail.value = say(r.reason, r.detail)
            is AmbientLineClient.Answer.Ok -> {
                _detail.value = "watching $line"
                val live = _active.value
                val arrival = r.value
                if (arrival != null && live == null) {
                    put(
                        Call(
                            id = ids.uuid4(),
                            number = arrival.from,
                            displayName = null,
                            direction = CallDirection.INBOUND,
                            state = CallState.INCOMING,
                            startedAtMs = clock.elapsedMillis(),
                        ),
                    )
                } else if (arrival == null && live?.state == CallState.INCOMING) {
                    finish(live, CallEvent.RemoteEnded(CallDisposition.MISSED, "caller gave up"))
                }
            }
        }
    }

    private fun put(call: Call) {
        _calls.value = _calls.value.filterNot { it.id == call.id } + call
        _active.value = if (call.isLive) call else _calls.value.lastOrNull { it.isLive }
        if (!call.isLive) onCallEnded(call)
    }

    /** Feed an event through the machine; a refused transition or an unknown id is ignored. */
    private fun apply(callId: String, event: CallEvent) {
        val current = _calls.value.firstOrNull { it.id == callId } ?: return
        val next = try {
            CallMachine.transition(current, event, clock.elapsedMillis())
        } catch (_: CallTransitionError) {
            return
        }
        put(next)
    }

    internal fun finish(call: Call, event: CallEvent) = apply(call.id, event)

    /** Take a ticket for the line's room and join it; either failing ends the call FAILED. */
    private suspend fun connect(callId: String) {
        val line = line ?: return apply(callId, CallEvent.RemoteEnded(CallDisposition.FAILED, "no line provisioned"))
        when (val t = lines.ticket(line, enrollmentId())) {
            is AmbientLineClient.Answer.No ->
                apply(callId, CallEvent.RemoteEnded(CallDisposition.FAILED, say(t.reason, t.detail)))
            is AmbientLineClient.Answer.Ok -> if (rtc.join(t.value)) {
                apply(callId, CallEvent.Answered)
            } else {
                val why = rtc.failure.value?.let { say(it.reason, it.detail) } ?: "could not join the room"
                apply(callId, CallEvent.RemoteEnded(CallDisposition.FAILED, why))
            }
        }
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
        val line = line
        // Outbound dialling is the service's to allow; its refusal is shown as the call's end.
        val placed = if (line == null) {
            AmbientLineClient.Answer.No("no line provisioned")
        } else {
            lines.dial(line, enrollmentId(), number)
        }
        when (placed) {
            is AmbientLineClient.Answer.No ->
                apply(call.id, CallEvent.RemoteEnded(CallDisposition.FAILED, say(placed.reason, placed.detail)))
            is AmbientLineClient.Answer.Ok -> connect(call.id)
        }
        return _calls.value.firstOrNull { it.id == call.id } ?: call
    }

    override suspend fun answer(callId: String) {
        connect(callId)
    }

    override suspend fun hangUp(callId: String) {
        val call = _calls.value.firstOrNull { it.id == callId } ?: return
        line?.let { lines.hangup(it, enrollmentId()) }
        // Ended before leaving, so the emptied room is not taken for the far end leaving.
        apply(callId, CallEvent.HungUp(CallMachine.dispositionForLocalHangup(call)))
        rtc.leave()
    }

    override suspend fun setHeld(callId: String, held: Boolean) {
        val call = _calls.value.firstOrNull { it.id == callId } ?: return
        // Resuming a muted call keeps the microphone off.
        rtc.setMicrophoneEnabled(!held && !call.muted)
        apply(callId, CallEvent.Held(held))
    }

    override suspend fun setMuted(callId: String, muted: Boolean) {
        val call = _calls.value.firstOrNull { it.id == callId } ?: return
        // Un-muting a held call keeps the microphone off until it is resumed.
        rtc.setMicrophoneEnabled(!muted && call.state != CallState.HELD)
        apply(callId, CallEvent.Muted(muted))
    }

    override suspend fun setRoute(callId: String, route: AudioRoute) {
        if (rtc.setAudioRoute(route)) apply(callId, CallEvent.Routed(route))
    }

    override suspend fun sendDtmf(callId: String, digit: Char) {
        if (rtc.sendDtmf(digit)) apply(callId, CallEvent.Dtmf(digit))
    }

    private fun say(reason: String, detail: String?): String = listOfNotNull(reason, detail).joinToString(" — ")

    private companion object {
        const val POLL_MS = 3_000L
    }
}
