package com.daldavex.mobile.runtime

/** Result of a reachability probe. */
data class ProbeResult(
    val reachable: Boolean,
    val status: Int?,
    val body: String?,
    val latencyMs: Long?,
    val error: String?,
)
