package com.daldavex.mobile.runtime.line

import kotlinx.coroutines.CoroutineScope

/**
 * Sends touch-tone digits into a live call by replacing its TwiML with a `<Play digits>`.
 * Only digits, `*` and `#` are kept.
 */
internal class SignalWireSendDigits(
    private val digits: String,
    private val authority: SignalWireLineAuthority,
    private val callSid: String,
) : suspend (CoroutineScope) -> LineResult<Unit> {
    override suspend fun invoke(scope: CoroutineScope): LineResult<Unit> {
        // Filtering before embedding keeps quotes and markup out of the TwiML attribute.
        val clean = digits.filter { it.isDigit() || it == '*' || it == '#' }
        // Input such as spaces or dashes filters down to empty and fails here, so no request is
        // made.
        if (clean.isEmpty()) {
            return LineResult.Failed("nothing to send")
        }
        val (_, refused) = authority.laml(
            "POST", "Calls/$callSid.json",
            mapOf("Twiml" to "<Response><Play digits=\"w${clean}\"/></Response>"),
        )
        // The response body is ignored; only a refusal changes the result.
        return refused ?: LineResult.Ok(Unit)
    }
}
