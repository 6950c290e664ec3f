package com.daldavex.mobile.runtime.rtc

/**
 * A join/connect failure, kept distinct from the *success* state so a reason
 * is preserved instead of collapsing to a bare "idle".
 */
data class RtcFailure(
    val reason: String,
    val detail: String? = null,
)
