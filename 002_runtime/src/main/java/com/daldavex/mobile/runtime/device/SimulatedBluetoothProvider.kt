/*
 * Holds the adapter flag and the list of connected devices in one state flow.
 * SimulatedAudioProvider reads this list to decide whether BLUETOOTH is an available route. Each
 * change replaces the whole reading.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

/** Simulated bluetooth hardware layer. */
class SimulatedBluetoothProvider :
    BaseDeviceProvider("bluetooth", "simulated bluetooth"), BluetoothProvider {

    private val _bluetooth = MutableStateFlow(BluetoothReading(enabled = true, connected = emptyList()))
    override val bluetooth: StateFlow<BluetoothReading> = _bluetooth.asStateFlow()

    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject {
        val b = _bluetooth.value
        return reading {
            put("enabled", b.enabled)
            put("connected_count", b.connected.size)
            put("connected", buildJsonArray { b.connected.forEach { add(it.name) } })
            put("simulated", true)
        }
    }

    /** Toggle the adapter; cutting it disconnects everything. */
    fun setEnabled(enabled: Boolean) {
        _bluetooth.value = if (enabled) {
            _bluetooth.value.copy(enabled = true)
        } else {
            // The connected list is cleared along with the flag, so enabling again starts with no
            // devices.
            BluetoothReading(enabled = false, connected = emptyList())
        }
    }

    fun connectHeadset(name: String = "Ambient Buds") {
        val device = BluetoothDeviceInfo(id = "bt-headset", name = name, isAudio = true)
        val reading = _bluetooth.value
        // The fixed id makes repeat calls replace the entry rather than duplicate it. Connecting
        // "A" and then "B" leaves one entry named "B", moved to the end.
        val updated = reading.connected.filterNot { it.id == device.id } + device
        // Connecting also switches the adapter on.
        _bluetooth.value = reading.copy(enabled = true, connected = updated)
    }

    fun disconnectAll() {
        // The adapter's enabled flag is kept as it was.
        _bluetooth.value = _bluetooth.value.copy(connected = emptyList())
    }
}
