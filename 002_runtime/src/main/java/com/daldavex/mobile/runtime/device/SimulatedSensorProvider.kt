/*
 * Simulates orientation, proximity and light as one reading held in a state flow, starting in
 * portrait, not near, at 220 lux. rotate and setProximity replace that reading with a copy that
 * changes one field, and measure turns the current reading into JSON flagged as simulated.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/**
 * Simulated orientation + proximity sensors.
 */
class SimulatedSensorProvider :
    BaseDeviceProvider("sensors", "simulated sensors"), SensorProvider {

    private val _sensors = MutableStateFlow(
        SensorReading(orientation = Orientation.PORTRAIT, proximityNear = false, lux = 220.0f),
    )
    override val sensors: StateFlow<SensorReading> = _sensors.asStateFlow()

    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject {
        // One read, so every field comes from the same reading.
        val s = _sensors.value
        return reading {
            put("orientation", s.orientation.name)
            put("proximity_near", s.proximityNear)
            // lux is nullable; a missing value is reported as -1.0.
            put("lux", s.lux?.toDouble() ?: -1.0)
            put("simulated", true)
        }
    }

    /** Advances the orientation one step through the rotation cycle. */
    fun rotate() {
        // Four calls return to the start: portrait, landscape left, upside down, landscape right,
        // portrait.
        val next = when (_sensors.value.orientation) {
            Orientation.PORTRAIT -> Orientation.LANDSCAPE_LEFT
            Orientation.LANDSCAPE_LEFT -> Orientation.PORTRAIT_UPSIDE_DOWN
            Orientation.PORTRAIT_UPSIDE_DOWN -> Orientation.LANDSCAPE_RIGHT
            Orientation.LANDSCAPE_RIGHT -> Orientation.PORTRAIT
        }
        _sensors.value = _sensors.value.copy(orientation = next)
    }

    fun setProximity(near: Boolean) {
        _sensors.value = _sensors.value.copy(proximityNear = near)
    }
}
