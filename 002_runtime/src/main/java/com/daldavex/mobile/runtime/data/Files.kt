package com.daldavex.mobile.runtime.data

/**
 * Namespace guard: splits a relative path on '/' and '\\', drops blank and
 * "." segments, and REJECTS anything that escapes ("..") or smuggles an
 * absolute/volume component (':' in a segment).
 * Returns the clean segment list ("" / "." → empty = the root).
 */
fun requireInsideNamespace(path: String): List<String> {
    // For "a/./b\\c" this gives [a, b, c]; empty segments from "//" are dropped.
    val parts = path.split('/', '\\').filter { it.isNotBlank() && it != "." }
    require(parts.none { it == ".." }) { "path escapes the machine's storage namespace: $path" }
    // Rejecting ':' blocks drive or volume prefixes such as "C:" that would make resolve() ignore
    // the root.
    require(parts.none { it.contains(':') }) { "absolute paths are not addressable: $path" }
    return parts
}
