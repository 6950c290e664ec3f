package com.daldavex.mobile.runtime

/** Extracts a string value for `"<field>"` from compact JSON. */
fun jsonField(body: String?, field: String): String? {
    if (body == null) return null
    val key = "\"$field\""
    val i = body.indexOf(key).takeIf { it >= 0 } ?: return null
    var j = i + key.length
    // Skips spaces, tabs and colons in any order, so both "key": "v" and "key":"v" reach the
    // opening quote.
    while (j < body.length && (body[j] == ' ' || body[j] == ':' || body[j] == '\t')) j++
    if (j >= body.length || body[j] != '"') return null
    val e = body.indexOf('"', j + 1)
    // Escaped quotes are not handled, and an empty value ("") yields null.
    return if (e > j + 1) body.substring(j + 1, e) else null
}
