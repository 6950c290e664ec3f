package com.daldavex.mobile.runtime.device

/**
 * Nullable fields keep "unknown" apart from a real zero percent or temperature.
 */
data class BatteryReading(
    val percent: Int?,          // null if unknown
    val charging: ChargeState,
    val temperatureC: Float?,   // null if unreported
    val present: Boolean,
)
