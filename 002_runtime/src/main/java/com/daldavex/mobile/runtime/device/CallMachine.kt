package com.daldavex.mobile.runtime.device

/**
 * The call state machine, as a pure function.
 *
 * Every transition is an explicit case and an invalid one throws an error
 * naming what was asked. The `when` is exhaustive over the sealed
 * [CallEvent], so adding an event fails to compile until it is handled.
 */
object CallMachine {

    /**
     * Apply [event] to [call], stamping [nowMs] where a timestamp is needed.
     * @throws CallTransitionError if the transition is not valid from this
     * state.
     */
    fun transition(call: Call, event: CallEvent, nowMs: Long): Call {
        // ENDED is terminal, so every event is refused here, including a second hang-up, before
        // the event is examined.
        require(call.state != CallState.ENDED) {
            throw CallTransitionError(
                "call ${call.id} has ENDED; ${event::class.simpleName} refused",
            )
        }
        return when (event) {
            is CallEvent.RemoteRinging -> {
                require(call.direction == CallDirection.OUTBOUND) {
                    throw CallTransitionError("RemoteRinging on an inbound call")
                }
                if (call.state != CallState.DIALLING) {
                    throw CallTransitionError(
                        "RemoteRinging refused from ${call.state}",
                    )
                }
                call.copy(state = CallState.RINGING)
            }
            is CallEvent.Answered -> {
                // DIALLING is accepted as well as RINGING, so an outbound answer need not wait for
                // RemoteRinging.
                if (call.state !in setOf(
                        CallState.DIALLING,
                        CallState.RINGING,
                        CallState.INCOMING,
                    )
                ) {
                    throw CallTransitionError(
                        "Answered refused from ${call.state}",
                    )
                }
                // connectedAtMs is what dispositionForLocalHangup later uses to tell a completed
                // call from an unanswered one.
                call.copy(
                    state = CallState.ACTIVE,
                    connectedAtMs = nowMs,
                )
            }
            is CallEvent.Held -> {
                if (event.held) {
                    if (call.state != CallState.ACTIVE) {
                        throw CallTransitionError(
                            "Held(true) refused from ${call.state}",
                        )
                    }
                    call.copy(state = CallState.HELD)
                } else {
                    if (call.state != CallState.HELD) {
                        throw CallTransitionError(
                            "Held(false) refused from ${call.state}",
                        )
                    }
                    call.copy(state = CallState.ACTIVE)
                }
            }
            is CallEvent.Muted -> call.copy(muted = event.muted)
            is CallEvent.Routed -> call.copy(route = event.route)
            is CallEvent.Dtmf -> {
                if (call.state != CallState.ACTIVE) {
                    // Tones are only valid on an active call.
                    throw CallTransitionError(
                        "DTMF refused from ${call.state}",
                    )
                }
                // Digits accumulate in order; e.g. '1' then '#' gives "1#".
                call.copy(dtmf = call.dtmf + event.digit)
            }
            is CallEvent.HungUp -> call.copy(
                state = CallState.ENDED,
                endedAtMs = nowMs,
                disposition = event.disposition,
            )
            is CallEvent.RemoteEnded -> call.copy(
                state = CallState.ENDED,
                endedAtMs = nowMs,
                disposition = event.disposition,
                detail = event.detail,
            )
        }
    }

    /**
     * What a local hang-up means for the disposition.
     *
     *  - already connected        -> COMPLETED
     *  - inbound, unanswered      -> REJECTED
     *  - outbound, never answered -> CANCELLED
     */
    fun dispositionForLocalHangup(call: Call): CallDisposition = when {
        // Checked first, so an answered inbound call is COMPLETED, not REJECTED.
        call.connectedAtMs != null -> CallDisposition.COMPLETED
        call.direction == CallDirection.INBOUND -> CallDisposition.REJECTED
        else -> CallDisposition.CANCELLED
    }
}
