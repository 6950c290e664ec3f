package com.daldavex.mobile.runtime.line

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * A JSON null or a literal "null" string both come back as null; non-primitive values do too.
 */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.content?.takeUnless { it == "null" }

private fun enc(v: String): String = URLEncoder.encode(v, Charsets.UTF_8)

/**
 * Escapes backslashes before quotes so the added backslashes are not doubled.
 */
private fun quote(v: String): String =
    "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

/** Best-effort E.164: after an explicit `+` only digits are kept, a bare 10-digit
 *  line gets its `+1`, anything else gets `+` before its digits. Empty input or no
 *  digits → empty. */
fun e164(raw: String?): String {
    val v = raw?.trim().orEmpty()
    if (v.isEmpty()) return ""
    // An explicit plus is kept as is, so "+44 20 7946" becomes "+44207946" with no country
    // guessing.
    if (v.startsWith("+")) return "+" + v.drop(1).filter(Char::isDigit)
    val digits = v.filter(Char::isDigit)
    return when {
        digits.length == 10 -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        else -> if (digits.isEmpty()) "" else "+$digits"
    }
}

/**
 * [LineAuthority] over the carrier's LaML REST API: calls and conferences under one account path,
 * with form-encoded requests and basic auth. Every call is bridged through a conference: one leg
 * rings the operator's handset ([Config.bridgeTo]), the other is the far party, so mute and hold
 * act on one participant without ending the call.
 *
 * The configuration lives in [prefs] so that it is there at construction, before any caller
 * reads [status].
 */
class SignalWireLineAuthority(
    private val prefs: Preferences = Preferences.userRoot().node("com/daldavex/mobile/desktop"),
) : LineAuthority {

    data class Config(
        val space: String,
        val project: String,
        val token: String,
        val did: String,
        val bridgeTo: String,
        val carrier: String,
    ) {
        val missing: List<String>
            get() = listOf("space" to space, "project" to project, "token" to token, "did" to did)
                .filter { it.second.isBlank() }.map { it.first }
    }

    var config: Config = load()
        private set

    private val _status = MutableStateFlow(statusOf(config, null))
    override val status: StateFlow<LineAuthorityStatus> = _status

    private val _line = MutableStateFlow<AmbientLine?>(null)
    override val line: StateFlow<AmbientLine?> = _line

    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    private fun load() = Config(
        prefs.get("line.space", ""), prefs.get("line.project", ""), prefs.get("line.token", ""),
        prefs.get("line.did", ""), prefs.get("line.bridgeTo", ""), prefs.get("line.carrier", "signalwire"),
    )

    private fun statusOf(c: Config, said: String?) = LineAuthorityStatus(
        configured = c.missing.isEmpty(),
        carrier = c.carrier,
        space = c.space,
        // Enough to tell two projects apart on screen without showing the id itself.
        projectHint = when {
            c.project.isBlank() -> ""
            c.project.length > 8 -> c.project.take(4) + "…"
            else -> "…"
        },
        did = c.did.ifBlank { null },
        bridgeTo = c.bridgeTo.ifBlank { null },
        detail = said ?: if (c.missing.isEmpty()) "configured, not verified" else "missing: " + c.missing.joinToString(", "),
    )

    /** A blank argument keeps that field, so a caller can change one field without knowing the rest. */
    fun patch(space: String, project: String, token: String, did: String, bridgeTo: String, carrier: String) {
        val c = config
        val next = Config(
            space.trim().ifBlank { c.space }, project.trim().ifBlank { c.project },
            token.trim().ifBlank { c.token }, did.trim().ifBlank { c.did },
            bridgeTo.trim().ifBlank { c.bridgeTo }, carrier.trim().ifBlank { c.carrier },
        )
        // Persistence is best effort, as for the presentation: this run keeps the new values.
        runCatching {
            prefs.put("line.space", next.space)
            prefs.put("line.project", next.project)
            prefs.put("line.token", next.token)
            prefs.put("line.did", next.did)
            prefs.put("line.bridgeTo", next.bridgeTo)
            prefs.put("line.carrier", next.carrier)
            prefs.flush()
        }
        config = next
        _status.value = statusOf(next, null)
    }

    /**
     * One LaML request: GET parameters go in the query, others in a form body. Not configured,
     * unreachable and any non-2xx reply all come back as the [LineResult.Failed].
     */
    suspend fun laml(method: String, path: String, params: Map<String, String>): Pair<JsonObject?, LineResult.Failed?> {
        val c = config
        if (c.missing.isNotEmpty()) {
            return null to LineResult.Failed("the line is not configured", "missing: " + c.missing.joinToString(", "))
        }
        // A space with its own scheme is taken as is, so a stand-in on this machine can be named.
        val base = if ("://" in c.space) c.space.trimEnd('/') else "https://${c.space}"
        val form = params.entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) }
        val url = "$base/api/laml/2010-04-01/Accounts/${c.project}/$path" +
            if (method == "GET" && form.isNotEmpty()) "?$form" else ""
        val auth = Base64.getEncoder().encodeToString("${c.project}:${c.token}".toByteArray(Charsets.UTF_8))
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Basic $auth")
            .header("Accept", "application/json")
            .apply {
                if (method == "GET") GET()
                else header("Content-Type", "application/x-www-form-urlencoded")
                    .method(method, HttpRequest.BodyPublishers.ofString(form))
            }
            .build()
        val response = try {
            withContext(Dispatchers.IO) { http.send(request, HttpResponse.BodyHandlers.ofString()) }
        } catch (e: Exception) {
            return null to LineResult.Failed("the carrier is unreachable", e.message ?: e::class.simpleName)
        }
        val body = runCatching { Json.parseToJsonElement(response.body()) as? JsonObject }.getOrNull()
        if (response.statusCode() !in 200..299) {
            return null to LineResult.Failed(
                body?.str("message") ?: "the carrier refused the request",
                "HTTP ${response.statusCode()} on $method $path",
            )
        }
        return body to null
    }

    /**
     * The call markup joining a leg to conference [room]; the room is XML-escaped since it sits in
     * markup.
     */
    fun conferenceTwiml(room: String, startOnEnter: Boolean, endOnExit: Boolean): String {
        val name = room.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return "<Response><Dial><Conference startConferenceOnEnter=\"$startOnEnter\" " +
            "endConferenceOnExit=\"$endOnExit\">$name</Conference></Dial></Response>"
    }

    /** The project's incoming-number record for the did, or why there is none. */
    private suspend fun incomingNumber(): Pair<JsonObject?, LineResult.Failed?> {
        val did = e164(config.did)
        val (page, failed) = laml("GET", "IncomingPhoneNumbers.json", mapOf("PhoneNumber" to did))
        failed?.let { return null to it }
        val match = (page?.get("incoming_phone_numbers") as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .firstOrNull { e164(it.str("phone_number")) == did }
        return match to if (match == null) LineResult.Failed("${quote(did)} is not one of this project's numbers") else null
    }

    override suspend fun verify(): LineResult<String> {
        val (number, failed) = incomingNumber()
        _status.value = statusOf(config, failed?.reason ?: "verified: ${config.did} is on this project")
        return failed ?: LineResult.Ok(number?.str("sid") ?: config.did)
    }

    override suspend fun bind(enumId: String, siloId: String?): LineResult<AmbientLine> {
        val (number, failed) = incomingNumber()
        _status.value = statusOf(config, failed?.reason ?: "verified: ${config.did} is on this project")
        if (failed != null || number == null) return failed ?: LineResult.Failed("no number record")
        val caps = number["capabilities"] as? JsonObject
        fun can(k: String) = (caps?.get(k) as? JsonPrimitive)?.booleanOrNull ?: false
        val bound = AmbientLine(
            lineId = number.str("sid") ?: config.did, enumId = enumId, siloId = siloId, did = config.did,
            rtcId = null, voice = can("voice"), sms = can("sms"), status = "bound", carrier = config.carrier,
        )
        _line.value = bound
        return LineResult.Ok(bound)
    }

    override suspend fun placeCall(to: String, bridgeTo: String?): LineResult<CarrierCall> {
        val bridge = e164(bridgeTo ?: config.bridgeTo)
        if (bridge.isBlank()) return LineResult.Failed("no bridge handset is configured")
        val dest = e164(to)
        if (dest.isBlank()) return LineResult.Failed("no number to call")
        val room = "AMB-OUT-" + UUID.randomUUID().toString().take(8).uppercase()
        // The handset goes first so the operator is in the room before the far party answers.
        val (near, refused) = laml(
            "POST", "Calls.json",
            mapOf("From" to config.did, "To" to bridge, "Twiml" to conferenceTwiml(room, true, true)),
        )
        refused?.let { return it }
        val (far, farRefused) = laml(
            "POST", "Calls.json",
            mapOf("From" to config.did, "To" to dest, "Twiml" to conferenceTwiml(room, false, true)),
        )
        if (farRefused != null) {
            // Otherwise the handset would ring into a room nobody else will join.
            near?.str("sid")?.let { hangUp(it) }
            return farRefused
        }
        return LineResult.Ok(CarrierCall(room, near?.str("sid"), far?.str("sid")))
    }

    override suspend fun callStatus(carrierCallId: String): LineResult<CarrierCallState> {
        val (call, refused) = laml("GET", "Calls/$carrierCallId.json", emptyMap())
        return refused ?: LineResult.Ok(CarrierCallState.from(call?.str("status")))
    }

    override suspend fun hangUp(carrierCallId: String): LineResult<Unit> =
        laml("POST", "Calls/$carrierCallId.json", mapOf("Status" to "completed")).second ?: LineResult.Ok(Unit)

    override suspend fun setParticipantMuted(conference: String, callSid: String, muted: Boolean): LineResult<Unit> =
        participant(conference, callSid, "Muted", muted)

    override suspend fun setParticipantHold(conference: String, callSid: String, hold: Boolean): LineResult<Unit> =
        participant(conference, callSid, "Hold", hold)

    /** Participants are addressed by conference sid, so the room's friendly name is looked up first. */
    private suspend fun participant(conference: String, callSid: String, field: String, on: Boolean): LineResult<Unit> {
        val (page, refused) = laml(
            "GET", "Conferences.json", mapOf("FriendlyName" to conference, "Status" to "in-progress"),
        )
        refused?.let { return it }
        val sid = (page?.get("conferences") as? JsonArray)?.firstOrNull()?.let { (it as? JsonObject)?.str("sid") }
            ?: return LineResult.Failed("no live conference named ${quote(conference)}")
        return laml("POST", "Conferences/$sid/Participants/$callSid.json", mapOf(field to on.toString()))
            .second ?: LineResult.Ok(Unit)
    }

    override suspend fun sendDigits(callSid: String, digits: String): LineResult<Unit> =
        coroutineScope { SignalWireSendDigits(digits, this@SignalWireLineAuthority, callSid)(this) }

    override suspend fun pollInbound(): LineResult<List<InboundCall>> {
        val (page, refused) = laml("GET", "Calls.json", mapOf("To" to e164(config.did)))
        refused?.let { return it }
        val calls = (page?.get("calls") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .map { InboundCall(it.str("sid").orEmpty(), it.str("from").orEmpty(), it.str("to").orEmpty(), CarrierCallState.from(it.str("status"))) }
            .filter { it.carrierCallId.isNotEmpty() && (it.state == CarrierCallState.RINGING || it.state == CarrierCallState.QUEUED) }
        return LineResult.Ok(calls)
    }

    override suspend fun answerInbound(carrierCallId: String, bridgeTo: String?): LineResult<CarrierCall> =
        coroutineScope { SignalWireAnswerInbound(bridgeTo, this@SignalWireLineAuthority, carrierCallId)(this) }
}
