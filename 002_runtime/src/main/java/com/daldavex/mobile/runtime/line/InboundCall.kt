/*
 * One call listed by pollInbound; answerInbound takes its carrierCallId to answer it.
 */
package com.daldavex.mobile.runtime.line

data class InboundCall(
    val carrierCallId: String,
    val from: String,
    val to: String,
    val state: CarrierCallState,
)
