package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Content of the primitive, or null for JSON null and for the literal string "null". */
private fun JsonPrimitive.contentOrNullIfJsonNull(): String? = if (this is JsonNull) null else content.takeIf { it != "null" }

/** One person in the owner's address book. */
data class Contact(
    val id: String,
    val name: String,
    val number: String?,
    val company: String?,
    val favourite: Boolean = false,
) {
    /** Up to two letters for the avatar: the first of the first and last words of the name. */
    val initials: String
        get() {
            val words = name.split(' ').filter { it.isNotBlank() }
            val picked = if (words.size > 1) listOf(words.first(), words.last()) else words
            return picked.joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }
        }

    /** Absent number and company are written as JSON null, which fromJson reads back as null. */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id); put("name", name); put("number", number); put("company", company)
        put("favourite", favourite)
    }

    companion object {
        /** Null for an entry without an id or a name, which the store then drops. */
        fun fromJson(o: JsonObject): Contact? {
            val id = (o["id"] as? JsonPrimitive)?.contentOrNullIfJsonNull() ?: return null
            val name = (o["name"] as? JsonPrimitive)?.contentOrNullIfJsonNull() ?: return null
            return Contact(
                id = id,
                name = name,
                number = (o["number"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
                company = (o["company"] as? JsonPrimitive)?.contentOrNullIfJsonNull(),
                favourite = (o["favourite"] as? JsonPrimitive)?.content == "true",
            )
        }
    }
}
