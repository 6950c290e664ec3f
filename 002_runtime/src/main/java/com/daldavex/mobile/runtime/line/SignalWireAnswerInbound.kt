package com.daldavex.mobile.runtime.line

import kotlinx.coroutines.CoroutineScope

/**
 * Answers an inbound call by moving it into a conference room and then ringing the
 * bridge handset into the same room.
 */
internal class SignalWireAnswerInbound(
    private val bridgeTo: String?,
    private val authority: SignalWireLineAuthority,
    private val carrierCallId: String,
) : suspend (CoroutineScope) -> LineResult<CarrierCall> {
    /**
     * The scope argument is not used; both carrier requests run in the caller's coroutine, one
     * after the other.
     */
    override suspend fun invoke(scope: CoroutineScope): LineResult<CarrierCall> {
        // A bridge passed in overrides the configured one; blank after normalising counts as
        // unset.
        val bridge = e164(bridgeTo ?: authority.config.bridgeTo)
        if (bridge.isBlank()) {
            return LineResult.Failed(
                reason = "no bridge handset is configured",
                detail = "Answering means ringing a telephone this machine can put you on. Set 'bridge to'.",
            )
        }
        // The room name is derived from the call id, e.g. id ending "ab12cd" gives
        // "AMB-IN-AB12CD".
        val room = "AMB-IN-" + carrierCallId.takeLast(6).uppercase()
        // The inbound call is moved into the room first; the handset is dialled in after.
        val moved = authority.laml(
            "POST", "Calls/$carrierCallId.json",
            mapOf("Twiml" to authority.conferenceTwiml(room, false, true)),
        ).second
        // If moving the inbound call fails, the handset is never dialled, so nobody is rung into
        // an empty room.
        if (moved != null) return moved
        // The handset is rung from the line's own number into the same room. The response is kept
        // only to read the new leg's sid.
        val (leg, refused) = authority.laml(
            "POST", "Calls.json",
            mapOf(
                "From" to authority.config.did,
                "To" to bridge,
                "Twiml" to authority.conferenceTwiml(room, true, true),
            ),
        )
        // A refusal here comes after the inbound call is already in the room. It is returned as
        // is, and the move is not undone.
        refused?.let { return it }
        // The handset leg's sid may be null if the response lacks it; the call still counts as
        // answered.
        return LineResult.Ok(CarrierCall(room, leg?.str("sid"), carrierCallId))
    }
}
