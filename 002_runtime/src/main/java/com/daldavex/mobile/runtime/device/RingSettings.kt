package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
Persisted ringtone/ringer preferences, stored under their own ring key; one
short write per change.
 */
class RingSettings(private val storage: StateStorage) {

    /**
     * Persisted ringer state. [volume] is the 0..1 output level. A
     * [Ringtone.SILENT] tone, or a volume of at most 0.01, is not audible.
     */
    data class Ring(val tone: Ringtone, val volume: Float, val vibrate: Boolean) {
        /**
         * A volume of exactly 0.01 is still treated as silent.
         */
        val audible: Boolean get() = tone != Ringtone.SILENT && volume > 0.01f
    }

    private val _ring = MutableStateFlow(read())
    val ring: StateFlow<Ring> = _ring.asStateFlow()

    private fun read(): Ring {
        val raw = storage.read(FILE).orEmpty().trim()
        // Format: "<tone>|<volume>|<vibrate>"
        val parts = raw.split('|')
        // An unknown or empty name resolves to the default tone.
        val tone = Ringtone.byName(parts.getOrNull(0))
        // A missing, malformed or out-of-range volume falls back or clamps; "1.5" reads as 1.0,
        // "abc" as 0.7.
        val volume = parts.getOrNull(1)?.toFloatOrNull()?.coerceIn(0f, 1f) ?: DEFAULT_VOLUME
        // Only exact "true" or "false" parse; anything else, including an empty file, means
        // vibrate on.
        val vibrate = parts.getOrNull(2)?.toBooleanStrictOrNull() ?: true
        return Ring(tone, volume, vibrate)
    }

    private fun persist(next: Ring) {
        _ring.value = next
        // The stored line must stay in the tone|volume|vibrate order that read splits on.
        storage.write(FILE, "${next.tone.name}|${next.volume}|${next.vibrate}")
    }

    fun setTone(tone: Ringtone) = persist(_ring.value.copy(tone = tone))

    /** Set the output volume level, clamped to 0..1. */
    fun setVolume(volume: Float) =
        persist(_ring.value.copy(volume = volume.coerceIn(0f, 1f)))

    fun setVibrate(on: Boolean) = persist(_ring.value.copy(vibrate = on))

    companion object {
        const val FILE = "ring"
        const val DEFAULT_VOLUME = 0.7f
    }
}
