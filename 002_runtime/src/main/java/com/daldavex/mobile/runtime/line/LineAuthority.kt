package com.daldavex.mobile.runtime.line

import kotlinx.coroutines.flow.StateFlow

/**
 * The telephony contract for a line: verification and binding, call control,
 * and inbound calls. Every operation returns its outcome as a [LineResult].
 */
interface LineAuthority {
    /**
     * Current authority status, observable by collectors.
     */
    val status: StateFlow<LineAuthorityStatus>
    /**
     * Null until a line is bound.
     */
    val line: StateFlow<AmbientLine?>

    // ── Line setup ────────────────────────────────────────────────────────
    suspend fun verify(): LineResult<String>
    /**
     * [siloId] may be null; the result carries the bound line.
     */
    suspend fun bind(enumId: String, siloId: String?): LineResult<AmbientLine>

    // ── Call control ──────────────────────────────────────────────────────
    suspend fun placeCall(to: String, bridgeTo: String?): LineResult<CarrierCall>
    /**
     * Looks up the current state of the call with this carrier call id.
     */
    suspend fun callStatus(carrierCallId: String): LineResult<CarrierCallState>
    /**
     * Ends the call identified by this carrier id.
     */
    suspend fun hangUp(carrierCallId: String): LineResult<Unit>
    /**
     * Targets one leg of the conference by its call sid.
     */
    suspend fun setParticipantMuted(conference: String, callSid: String, muted: Boolean): LineResult<Unit>
    /**
     * Holds or resumes a single participant without ending the call.
     */
    suspend fun setParticipantHold(conference: String, callSid: String, hold: Boolean): LineResult<Unit>
    /**
     * Sends [digits] on the leg with this call sid.
     */
    suspend fun sendDigits(callSid: String, digits: String): LineResult<Unit>

    // ── Inbound ───────────────────────────────────────────────────────────
    suspend fun pollInbound(): LineResult<List<InboundCall>>
    /**
     * Answers the inbound call; [bridgeTo] is optional.
     */
    suspend fun answerInbound(carrierCallId: String, bridgeTo: String?): LineResult<CarrierCall>
}
