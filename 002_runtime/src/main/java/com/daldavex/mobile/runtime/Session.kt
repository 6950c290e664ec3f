package com.daldavex.mobile.runtime

/** Non-cryptographic FNV-1a 64-bit hash, which passcode files written before the key derivation hold. */
fun weakHash(input: String): String {
    var h = -0x340d631b7bdddcdbL
    for (ch in input.encodeToByteArray()) {
        h = h xor (ch.toLong() and 0xff)
        h *= 0x100000001b3L
    }
    // Unsigned hex, left-padded to 16 digits, so every hash has one length.
    return java.lang.Long.toUnsignedString(h, 16).padStart(16, '0')
}
