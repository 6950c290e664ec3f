package com.daldavex.mobile.runtime.rtc

/**
 * One remote participant as the UI shows it. An ordinary participant, or a
 * phone dialled in over SIP, look identical to the interface.
 */
data class RtcPeer(
    val identity: String,
    /** The display name, or for a SIP leg, the phone number. */
    val name: String,
    /** True for a PSTN leg rather than a regular participant. */
    val isSip: Boolean,
    /** The raw dialed number when [isSip]. */
    val number: String? = null,
    /** Currently producing audio. */
    val speaking: Boolean = false,
)
