/*
 * Keeps one audio reading in a state flow and exposes it read-only, while the bluetooth provider's
 * connected devices decide whether BLUETOOTH can be chosen. setRoute checks live availability, but
 * the stored availableRoutes list changes only in refreshRoutes. That list can therefore lag
 * behind bluetooth changes until refreshRoutes is called.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

/**
 * Simulated audio routing. Output routes are selectable and snap back to
 * EARPIECE when the current route is no longer available. The BLUETOOTH route
 * appears only while an audio headset is connected.
 */
class SimulatedAudioProvider(private val bluetooth: SimulatedBluetoothProvider) :
    BaseDeviceProvider("audio", "simulated audio routing"), AudioProvider {

    private val _audio = MutableStateFlow(
        AudioReading(
            route = AudioRoute.EARPIECE,
            availableRoutes = listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER),
            micMuted = false,
            volume = 0.7f,
        ),
    )
    override val audio: StateFlow<AudioReading> = _audio.asStateFlow()

    override fun healthCheck(): Boolean = true

    override fun setRoute(route: AudioRoute): Boolean {
        // Checked against the live list, not the stored one, so BLUETOOTH is accepted as soon as
        // an audio headset connects, even before refreshRoutes runs.
        if (route !in available()) return false
        _audio.value = _audio.value.copy(route = route)
        return true
    }

    private fun available(): List<AudioRoute> = buildList {
        add(AudioRoute.EARPIECE)
        add(AudioRoute.SPEAKER)
        // One connected device with isAudio set is enough.
        if (bluetooth.bluetooth.value.connected.any { it.isAudio }) add(AudioRoute.BLUETOOTH)
    }

    fun refreshRoutes() {
        val routes = available()
        val currentRoute = _audio.value.route
        // For example, a route of BLUETOOTH after the headset drops falls back to EARPIECE, and
        // the list shrinks to two routes.
        _audio.value = _audio.value.copy(
            route = if (currentRoute in routes) currentRoute else AudioRoute.EARPIECE,
            availableRoutes = routes,
        )
    }

    override fun measure(): JsonObject {
        val a = _audio.value
        return reading {
            put("route", a.route.name)
            put("available_routes", buildJsonArray { a.availableRoutes.forEach { add(it.name) } })
            put("mic_muted", a.micMuted)
            // A null volume is written as -1.0.
            put("volume", a.volume?.toDouble() ?: -1.0)
            put("simulated", true)
        }
    }
}
