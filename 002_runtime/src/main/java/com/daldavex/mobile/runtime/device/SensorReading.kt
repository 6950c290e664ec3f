package com.daldavex.mobile.runtime.device

/** A sensor sample. */
data class SensorReading(
    val orientation: Orientation,
    val proximityNear: Boolean,
    val lux: Float?,
)
