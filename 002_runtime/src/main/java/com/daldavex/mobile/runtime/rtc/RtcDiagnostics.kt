package com.daldavex.mobile.runtime.rtc

/**
 * Observable evidence that the live call is real audio, not a silent
 * placeholder.
 *
 * The one load-bearing bit is [twoWay]: a call with one-way or zero audio is
 * exactly the failure "connected but nobody can hear anybody", so it has to be
 * provable on the device instead of assumed.
 */
data class RtcDiagnostics(
    /** "granted" | "denied" | "unknown". Without it nothing can be published. */
    val micPermission: String = "unknown",
    /** Which microphone was opened for capture. */
    val micLabel: String? = null,
    /** Which output the far end is rendered through. */
    val speakerLabel: String? = null,

    val publishing: Boolean = false,
    val subscribedTracks: Int = 0,

    val packetsSent: Long = 0,
    val packetsReceived: Long = 0,
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,

    /** Live 0f..1f input level while speaking. */
    val inputLevel: Float = 0f,
    /** Live 0f..1f level of audio arriving from the far end. */
    val outputLevel: Float = 0f,

    /**
     * Audio levels are transient: a phone waiting on the line legitimately reads
     * zero inbound between words. These remember the HIGHEST level each side has
     * ever shown, which is what "we can hear the other end" means in practice.
     */
    val peakInputLevel: Float = 0f,
    val peakOutputLevel: Float = 0f,

    /** Which speaker the chooser actually landed on, as opposed to asked for. */
    val speakerChosen: String? = null,
    val iceState: String? = null,
    val note: String? = null,
) {
    /**
     * Every condition must hold at once: permission alone, packets without sound, or sound one way
     * all read false. Peaks, not live levels, are compared, so a silent pause after both sides
     * spoke keeps this true.
     */
    val twoWay: Boolean
        get() = publishing && subscribedTracks > 0 &&
            packetsSent > 0 && packetsReceived > 0 &&
            peakInputLevel > AUDIBLE && peakOutputLevel > AUDIBLE

    /**
     * Levels are 0f..1f, so 0.005f is half a percent of full scale.
     */
    companion object {
        /** Minimum peak level that counts as audible audio. */
        const val AUDIBLE = 0.005f
    }

    /**
     * One-line human readout; it shows live levels, not peaks, so it can read 0% while twoWay is
     * true.
     */
    fun summary(): String = buildString {
        append("mic ").append(micPermission)
        micLabel?.let { append(" (").append(it).append(')') }
        append(" · publish ").append(if (publishing) "yes" else "NO")
        append(" · subscribed ").append(subscribedTracks)
        append(" · tx ").append(packetsSent).append(" rx ").append(packetsReceived)
        // Levels are scaled and truncated, so 0.0049f prints as 0% and 0.999f as 99%.
        append(" · in ").append((inputLevel * 100).toInt()).append("% out ")
            .append((outputLevel * 100).toInt()).append('%')
    }
}
