package com.daldavex.mobile.runtime.device

/** The current link. */
data class ConnectivityReading(
    val transport: Transport,
    /** Signal bars, or null when the transport has none. */
    val bars: Int?,
    /** Whether traffic over this link is metered. */
    val metered: Boolean,
    /** Label for the link, when available. */
    val label: String?,
)
