package com.daldavex.mobile.runtime.device

/**
Ringing tones for the calling apps: a repeating ringback via [startRinging]
and one-shot previews via [preview].
 */
interface Ringer : DeviceProvider {

    /** True where the host can actually play a tone. */
    val canMakeSound: Boolean

    /** Start a repeating ringback for [tone] at [volume] (0..1). */
    fun startRinging(tone: Ringtone, volume: Float)

    /** Stop any active ringback. */
    fun stopRinging()

    /** Play a single short preview of [tone] at [volume]. */
    fun preview(tone: Ringtone, volume: Float)
}
