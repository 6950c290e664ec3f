package com.daldavex.mobile.runtime.line

import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The phone number bound to this space, persisted in [StateStorage] under [FILE]
 * and exposed as [line] (null when unbound).
 */
class LineBinding(private val storage: StateStorage) {
    /**
     * The initial value is read from storage once, at construction; later writes go through set so
     * the flow stays in step.
     */
    private val _line = MutableStateFlow(read())
    val line: StateFlow<String?> = _line.asStateFlow()

    private fun read(): String? {
        val raw = storage.read(FILE)?.trim()
        return raw?.takeIf { it.isNotBlank() }
    }

    /** Binds [number] to this space, or clears the binding. Normalised to E.164. */
    fun set(number: String?) {
        val normalised = normalise(number)
        // An empty file stands for "unbound", since read treats blank content as null.
        storage.write(FILE, normalised ?: "")
        _line.value = normalised
    }

    fun clear() = set(null)

    companion object {
        const val FILE = "line"

        /** `+e164` from whatever was typed: any punctuation dropped, a bare 10-digit
         *  line gets its `+1`. Null when there is no number at all. */
        fun normalise(raw: String?): String? {
            val digits = (raw ?: "").filter(Char::isDigit)
            if (digits.isEmpty()) return null
            return when {
                // A 10-digit number is taken as North American, e.g. "(555) 123-4567" becomes
                // "+15551234567".
                digits.length == 10 -> "+1$digits"
                digits.length == 11 && digits.startsWith("1") -> "+$digits"
                else -> "+$digits"
            }
        }
    }
}
