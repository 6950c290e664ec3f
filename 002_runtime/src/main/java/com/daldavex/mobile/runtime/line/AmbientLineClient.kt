package com.daldavex.mobile.runtime.line

import com.daldavex.mobile.runtime.NetworkProbe
import com.daldavex.mobile.runtime.rtc.RtcTicket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Percent-encodes every UTF-8 byte except ASCII letters, digits and '-', '_', '.', '~'.
internal fun String.encodeQuery(): String = buildString {
    // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes, e.g. "é" gives
    // "%C3%A9".
    for (byte in this@encodeQuery.encodeToByteArray()) {
        // Bytes at or above 0x80 are negative here and fail the 0..127 range check.
        val c = byte.toInt().toChar()
        if (c.isLetterOrDigit() && byte.toInt() in 0..127 ||
            c == '-' || c == '_' || c == '.' || c == '~') {
            append(c)
        } else {
            append('%')
            // The shift and mask take the high nibble of the byte, e.g. space 0x20 becomes "%20".
            append((byte.toInt() shr 4 and 0xF).toString(16).uppercase())
            append(byte.toInt().and(0xF).toString(16).uppercase())
        }
    }
}

// Null when the primitive is not a boolean.
internal fun JsonPrimitive.booleanOrNull() = runCatching { boolean }.getOrNull()

/**
 * Client for the line service under [serviceBase]. Every call is bounded by a probe timeout and
 * fails *closed* with [Answer.No], so the caller can route to the next tier.
 *
 * Endpoints (all `GET`, relative to [serviceBase]):
 *  - `/health` -> `{"lines":[…]}`
 *  - `/calls`  -> `{"ok":true,"room","waiting":bool,"call":{"from","since","participants"}}`
 *  - `/claim`  -> `{"ok":true,"already":bool}`
 *  - `/dial`   -> `{"ok":true,"to"}`
 *  - `/hangup` -> `{"ok":true}`
 *  - `/rtc`    -> `{"ok":true,"url","room","token","identity","expires_in"}`
 * A refusal is `{"ok":false,"error":…,"detail":…}`.
 */
class AmbientLineClient(
    private val probe: NetworkProbe,
    val serviceBase: String = DEFAULT_BASE,
) {

    /** A waiting inbound call: its room, the caller, when it started and how many are in it. */
    data class Arrival(val room: String, val from: String, val sinceEpochSeconds: Double, val participants: Int)

    /** Outcome of a request: a value, or a refusal with a reason and an optional detail. */
    sealed interface Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>
        /**
         * reason is a short machine word such as "unreachable" or the service's "error"; detail is
         * free text and may be null.
         */
        data class No(val reason: String, val detail: String? = null) : Answer<Nothing>
    }

    /** Returns null unless the body is a JSON object. */
    private fun parse(body: String?): JsonObject? {
        // Bodies that do not open with a brace (HTML error pages, arrays, bare values) are dropped
        // before parsing, so only objects reach jsonObject.
        if (body.isNullOrBlank() || !body.trimStart().startsWith("{")) return null
        return runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
    }

    private fun JsonObject.str(key: String): String? = this[key]?.let {
        // Blank strings count as absent, so callers' elvis fallbacks apply to "" as well as to a
        // missing key or a nested object.
        runCatching { it.jsonPrimitive.content }.getOrNull()?.takeIf { v -> v.isNotBlank() }
    }

    /** Is there a call waiting for [enumId] on [line] (right now)? */
    suspend fun waiting(line: String, enumId: String): Answer<Arrival?> {
        val url = "$serviceBase/calls?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}"
        // Polls use the shorter 4 s timeout so a stalled check returns quickly; every other
        // request allows 8 s.
        val r = probe.get(url, POLL_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        // A missing, non-boolean or false "ok" counts as a refusal; unlike the other calls, no
        // detail is carried here.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull() != true) return Answer.No(obj.str("error") ?: "refused")
        // A "waiting" value that is not a boolean is read as false, so a malformed flag reports no
        // call instead of failing.
        val waiting = obj["waiting"]?.let { runCatching { it.jsonPrimitive.boolean }.getOrDefault(false) } ?: false
        if (!waiting) return Answer.Ok(null)
        // Waiting with no "call" object also reports no call; missing fields inside it default to
        // empty text or zero.
        val call = obj["call"]?.jsonObject ?: return Answer.Ok(null)
        return Answer.Ok(
            Arrival(
                room = obj.str("room") ?: "",
                from = call.str("from") ?: "",
                sinceEpochSeconds = call["since"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                participants = call["participants"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            ),
        )
    }

    /**
     * Claim the pending call: `Ok(true)` newly admitted, `Ok(false)` already in (idempotent),
     * `No(reason)` for a firm refusal.
     */
    suspend fun claim(line: String, enumId: String, code: String): Answer<Boolean> {
        val url = "$serviceBase/claim?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}&code=${code.encodeQuery()}"
        val r = probe.get(url, TICKET_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull() != true)
            return Answer.No(obj.str("error") ?: "refused", obj.str("detail"))
        val already = obj["already"]?.jsonPrimitive?.booleanOrNull() ?: false
        // A missing "already" means newly admitted, so a bare {"ok":true} yields Ok(true).
        return Answer.Ok(!already)
    }

    /** The lines this service lists in its health response (blank names are skipped). */
    suspend fun lines(): Answer<List<String>> {
        val r = probe.get("$serviceBase/health", TICKET_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        val arr = obj["lines"]
        // Any non-string element or a non-array "lines" throws inside runCatching, so one
        // malformed entry turns the whole result into No("no_lines") rather than a partial list; a
        // missing key gives null and the same refusal.
        val out = runCatching { arr?.jsonArray?.map { it.jsonPrimitive.content.ifBlank { null } }?.filterNotNull() }.getOrNull()
        return if (out != null) Answer.Ok(out) else Answer.No("no_lines")
    }

    /**
     * Ask the service to place an outbound call to [to] for [enumId] on [line].
     * Returns the destination the service reports, or [to] when it reports none.
     */
    suspend fun dial(line: String, enumId: String, to: String): Answer<String> {
        val url = "$serviceBase/dial?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}&to=${to.encodeQuery()}"
        val r = probe.get(url, TICKET_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull() != true)
            return Answer.No(obj.str("error") ?: "refused", obj.str("detail"))
        // An empty or missing "to" falls back to the requested destination.
        return Answer.Ok(obj.str("to") ?: to)
    }

    /** Hang up the call for [enumId] on [line]. */
    suspend fun hangup(line: String, enumId: String): Answer<Boolean> {
        val url = "$serviceBase/hangup?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}"
        val r = probe.get(url, TICKET_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull() != true)
            return Answer.No(obj.str("error") ?: "refused", obj.str("detail"))
        return Answer.Ok(true)
    }

    /**
     * Fetch an RTC ticket for the call of [enumId] in [line].
     * Returns the room + media URL + identity + token; the identity falls back to [enumId].
     */
    suspend fun ticket(line: String, enumId: String): Answer<RtcTicket> {
        val url = "$serviceBase/rtc?line=${line.encodeQuery()}&enumId=${enumId.encodeQuery()}"
        val r = probe.get(url, TICKET_TIMEOUT_MS)
        if (!r.reachable) return Answer.No("unreachable", r.error)
        val obj = parse(r.body) ?: return Answer.No("bad_response", "not JSON")
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull() != true)
            // The detail is the HTTP status rather than the body's "detail", so a refusal from
            // /rtc never carries the service's own explanation.
            return Answer.No(obj.str("error") ?: "refused", "HTTP ${r.status}")
        // Token is checked before the URL, so a body missing both reports no_token.
        val token = obj.str("token") ?: return Answer.No("no_token")
        val wsUrl = obj.str("url") ?: return Answer.No("no_media_url")
        return Answer.Ok(
            RtcTicket(
                room = obj.str("room") ?: "",
                url = wsUrl,
                identity = obj.str("identity") ?: enumId,
                token = token,
                expiresInSeconds = obj["expires_in"]?.jsonPrimitive?.content?.toIntOrNull() ?: 3600,
            ),
        )
    }

    companion object {
        const val DEFAULT_BASE = "https://registry.example/line"
        const val POLL_TIMEOUT_MS = 4_000L
        const val TICKET_TIMEOUT_MS = 8_000L
    }

    /**
     * Unknown keys are tolerated so extra response fields never break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
