package com.daldavex.mobile.runtime.line

/** Snapshot of the phone line's configuration, with a plain-words [detail]. */
data class LineAuthorityStatus(
    val configured: Boolean,
    val carrier: String,
    val space: String,
    val projectHint: String,
    val did: String?,
    val bridgeTo: String?,
    val detail: String,
)
