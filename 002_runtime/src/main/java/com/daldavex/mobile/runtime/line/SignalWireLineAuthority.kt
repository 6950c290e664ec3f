package com.daldavex.mobile.runtime.line

import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
