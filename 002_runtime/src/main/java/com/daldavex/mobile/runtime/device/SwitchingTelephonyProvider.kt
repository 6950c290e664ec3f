package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A [TelephonyProvider] that is backed **either** by a simulated provider ([SimulatedTelephonyProvider])
 * **or** by the real room line ([RoomTelephonyProvider]).
 *
 * It delegates to whichever provider is currently active and re-exposes a single stable `telephony` device:
 *  - [TelephonyMode.SIMULATED] → the simulated provider.
 *  - [TelephonyMode.CARRIER]   → the real room line.
 *
 * [calls] / [active] are re-bridged across modes (one `flatMapLatest` each). Switching is refused mid-call.
 */
class SwitchingTelephonyProvider(
    private val simulated: SimulatedTelephonyProvider,
    private val ambientLine: RoomTelephonyProvider,
    scope: CoroutineScope,
    initialMode: TelephonyMode = TelephonyMode.SIMULATED,
) : BaseDeviceProvider("telephony", "switchable telephony"), TelephonyProvider {

    // The delegate follows the starting mode.
    private val delegate = MutableStateFlow<TelephonyProvider>(
        if (initialMode == TelephonyMode.CARRIER) ambientLine else simulated,
    )

    private val _mode = MutableStateFlow(initialMode)
    val mode: StateFlow<TelephonyMode> = _mode.asStateFlow()

    /** The simulated provider. */
    val simulator: SimulatedTelephonyProvider get() = simulated

    /** The real room line. */
    val lineProvider: RoomTelephonyProvider get() = ambientLine

    override val line: String? get() = delegate.value.line

    // Re-bridge the active provider's call graph to the stable instance flows.
    private val _calls = MutableStateFlow<List<Call>>(emptyList())
    override val calls: StateFlow<List<Call>> = _calls.asStateFlow()

    private val _active = MutableStateFlow<Call?>(null)
    override val active: StateFlow<Call?> = _active.asStateFlow()

    init {
        // flatMapLatest cancels the old provider's collection on every switch, so a stale provider
        // can never overwrite the bridged lists after the delegate changes.
        scope.launch { delegate.flatMapLatest { it.calls }.collect { _calls.value = it } }
        scope.launch { delegate.flatMapLatest { it.active }.collect { _active.value = it } }
    }

    /** Switch the backing provider. Returns false (no-op) if a call is live. */
    fun switchTo(next: TelephonyMode): Boolean {
        // The guard reads the bridged copy of the active call, so it reflects whichever provider
        // is current; a call that is not live (or no call) never blocks a switch.
        if (_active.value?.isLive == true) return false
        // The delegate is set before the mode, so briefly the mode can lag the provider that calls
        // are routed to.
        delegate.value = if (next == TelephonyMode.CARRIER) ambientLine else simulated
        _mode.value = next
        // Only watch the room line while it's the carrier.
        if (next == TelephonyMode.CARRIER) ambientLine.startWatching() else ambientLine.stopWatching()
        return true
    }

    /**
     * Follows the mode rather than the delegate, matching the order set in switchTo.
     */
    override val displayName: String
        get() = if (_mode.value == TelephonyMode.CARRIER) ambientLine.displayName else simulated.displayName

    // Always reports healthy; there is no probe.
    override fun healthCheck(): Boolean = true

    override fun attach(): Boolean {
        simulated.attach()
        ambientLine.attach()
        // Keep the room line from watching unless it's the carrier.
        if (_mode.value != TelephonyMode.CARRIER) ambientLine.stopWatching()
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        simulated.detach()
        ambientLine.detach()
        current = ProviderState.DETACHED
        return true
    }

    override fun measure(): JsonObject = buildJsonObject {
        val inner = delegate.value
        ((inner as? BaseDeviceProvider)?.measure() ?: buildJsonObject {}).forEach { (k, v) -> put(k, v) }
        put("device", deviceId)
        put("mode", _mode.value.name)
    }

    /**
     * Calls go to whichever provider is current at call time; a call placed before a switch is
     * then addressed to the new provider by its id.
     */
    override suspend fun dial(number: String, displayName: String?): Call =
        delegate.value.dial(number, displayName)

    override suspend fun answer(callId: String) = delegate.value.answer(callId)
    override suspend fun hangUp(callId: String) = delegate.value.hangUp(callId)
    override suspend fun setHeld(callId: String, held: Boolean) = delegate.value.setHeld(callId, held)
    override suspend fun setMuted(callId: String, muted: Boolean) = delegate.value.setMuted(callId, muted)
    override suspend fun setRoute(callId: String, route: AudioRoute) = delegate.value.setRoute(callId, route)
    override suspend fun sendDtmf(callId: String, digit: Char) = delegate.value.sendDtmf(callId, digit)
}
