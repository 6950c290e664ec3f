/*
 * Holds one battery reading in a state flow. Each setter replaces the whole reading through copy
 * or a new instance, so collectors see each change. measure snapshots the current value and writes
 * nulls as -1 or -1.0.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/** Simulated battery whose percent, charge state and temperature are settable. */
class SimulatedBatteryProvider(initialPercent: Int = 78) :
    BaseDeviceProvider("battery", "simulated battery"), BatteryProvider {

    private val _battery = MutableStateFlow(
        BatteryReading(
            percent = initialPercent,
            charging = ChargeState.DISCHARGING,
            temperatureC = 24.5f,
            present = true,
        ),
    )
    override val battery: StateFlow<BatteryReading> = _battery.asStateFlow()

    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject {
        val b = _battery.value
        return reading {
            put("percent", b.percent ?: -1)
            put("charging", b.charging.name)
            put("temperature_c", b.temperatureC?.toDouble() ?: -1.0)
            put("present", b.present)
            put("simulated", true)
        }
    }

    fun setPercent(percent: Int) {
        // Out-of-range input is clamped rather than rejected: 150 becomes 100 and -5 becomes 0.
        _battery.value = _battery.value.copy(percent = percent.coerceIn(0, 100))
    }

    fun setCharging(state: ChargeState) {
        _battery.value = _battery.value.copy(charging = state)
    }

    fun setTemperature(celsius: Float) {
        _battery.value = _battery.value.copy(temperatureC = celsius)
    }

    fun removeBattery() {
        // Percent and temperature become null, so measure reports -1 and -1.0. present stays false
        // afterward because no setter changes it.
        _battery.value = BatteryReading(null, ChargeState.UNKNOWN, null, false)
    }
}
