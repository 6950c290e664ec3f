/*
 * Bundles what join receives: room, server url, identity, token and lifetime in seconds.
 */
package com.daldavex.mobile.runtime.rtc

data class RtcTicket(
    val room: String,
    val url: String,
    val identity: String,
    val token: String,
    val expiresInSeconds: Int,
)
