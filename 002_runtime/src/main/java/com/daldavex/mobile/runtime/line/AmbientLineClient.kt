package com.daldavex.mobile.runtime.line

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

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
