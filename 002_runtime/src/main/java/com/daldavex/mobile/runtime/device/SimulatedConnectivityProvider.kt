/*
 * Holds one connectivity reading that set replaces wholesale. measure writes null bars as -1 and a
 * null label as an empty string.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/** Simulated connectivity. Transport and signal are settable. */
class SimulatedConnectivityProvider :
    BaseDeviceProvider("connectivity", "simulated connectivity"), ConnectivityProvider {

    private val _connectivity = MutableStateFlow(
        ConnectivityReading(Transport.WIFI, 4, false, "Ambient-LAN"),
    )
    override val connectivity: StateFlow<ConnectivityReading> = _connectivity.asStateFlow()

    override fun healthCheck(): Boolean = true

    override fun measure(): JsonObject {
        val c = _connectivity.value
        return reading {
            put("transport", c.transport.name)
            put("bars", c.bars ?: -1)
            put("metered", c.metered)
            put("label", c.label ?: "")
            put("simulated", true)
        }
    }

    fun set(transport: Transport, bars: Int?, label: String?, metered: Boolean = false) {
        _connectivity.value = ConnectivityReading(transport, bars, metered, label)
    }

    /**
     * Bars and label become null, and metered falls back to false.
     */
    fun lose() = set(Transport.NONE, null, null)
}
