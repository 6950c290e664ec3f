package com.daldavex.mobile.runtime.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Fallback ringer for a host that can't make sound. Every call is a no-op and
 * `canMakeSound` is false.
 */
class SilentRinger : BaseDeviceProvider("ringer", "no audio output"), Ringer {
    /**
     * Reported as false even though health checks pass, so callers can tell "attached but silent"
     * from a failed ringer.
     */
    override val canMakeSound = false

    override fun healthCheck(): Boolean = true

    override fun startRinging(tone: Ringtone, volume: Float) {
        // No audio output, so nothing to start.
    }

    override fun stopRinging() {}

    override fun preview(tone: Ringtone, volume: Float) {
        // No-op: no speaker to preview through.
    }

    override fun measure(): JsonObject = buildJsonObject {
        put("device", deviceId)
        // Fixed values: this ringer never rings, so the reading cannot change.
        put("can_make_sound", false)
        put("ringing", false)
    }
}
