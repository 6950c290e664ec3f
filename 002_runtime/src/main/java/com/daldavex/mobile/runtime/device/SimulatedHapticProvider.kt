package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Haptics for a host without a vibration motor: the provider attaches as
 * DEGRADED and plays nothing, but requests are still counted and the last one
 * is recorded.
 */
class SimulatedHapticProvider :
    BaseDeviceProvider("haptics", "no vibration motor on this host"), HapticProvider {

    private val _last = MutableStateFlow<Haptic?>(null)
    val lastPlayed: StateFlow<Haptic?> = _last.asStateFlow()
    /**
     * Plain var, not a flow: it is only read through measure(), so changes are not observable.
     */
    private var count = 0

    override fun attach(): Boolean {
        // Reports DEGRADED instead of the base attach result, and still returns true so the
        // provider stays attached.
        current = ProviderState.DEGRADED
        return true
    }

    override fun healthCheck(): Boolean = true

    override fun play(haptic: Haptic) {
        // Counted even though no motor plays it, so requests reflects what callers asked for.
        count++
        _last.value = haptic
    }

    override fun measure(): JsonObject = reading {
        put("motor_present", false)
        put("requests", count)
        put("last", _last.value?.name ?: "")
        put("simulated", true)
    }
}
