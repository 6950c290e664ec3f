package com.daldavex.mobile.runtime.device

/** A snapshot of the device's audio route and microphone state. */
data class AudioReading(
    val route: AudioRoute,
    /** The routes currently available. */
    val availableRoutes: List<AudioRoute>,
    /** Whether the microphone is muted. */
    val micMuted: Boolean,
    /** Volume, or null when not available. */
    val volume: Float?,
)
