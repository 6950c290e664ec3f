/*
 * Produces deterministic JSON text: sort rebuilds every object with its keys in ascending order,
 * and stringify, line and parse all use one shared Json format that also writes default values.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Sorted-key canonical JSON writer. */
object CanonicalJson {
    private val format = Json { encodeDefaults = true }

    /** Recursively key-sort an element; arrays keep order, primitives pass through. */
    fun sort(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(
            element.entries.sortedBy { it.key }.associate { (k, v) -> k to sort(v) },
        )
        is JsonArray -> JsonArray(element.map { sort(it) })
        else -> element
    }

    /**
     * Gives the same sorted text as line, plus a trailing newline.
     */
    fun stringify(element: JsonElement): String =
        format.encodeToString(JsonElement.serializer(), sort(element)) + "\n"

    fun line(element: JsonElement): String =
        format.encodeToString(JsonElement.serializer(), sort(element))

    /**
     * Throws ClassCastException when the text parses to an array or a primitive rather than an
     * object.
     */
    fun parse(text: String): JsonObject = format.parseToJsonElement(text) as JsonObject
}
