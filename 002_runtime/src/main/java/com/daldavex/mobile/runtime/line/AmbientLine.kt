package com.daldavex.mobile.runtime.line

/**
 * A phone line: its number [did], the ids it is bound under, and whether it
 * supports voice and SMS.
 */
data class AmbientLine(
    val lineId: String,
    val enumId: String,
    val siloId: String?,
    val did: String,
    val rtcId: String?,
    val voice: Boolean,
    val sms: Boolean,
    val status: String,
    val carrier: String,
)
