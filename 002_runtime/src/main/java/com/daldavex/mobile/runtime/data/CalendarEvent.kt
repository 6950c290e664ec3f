/*
 * Holds one calendar entry and converts it to and from a flat JSON object, with time and detail as
 * the only optional fields.
 */
package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class CalendarEvent(
    val id: String, val date: String, val time: String?, val title: String, val detail: String?,
) {
    /**
     * Null time or detail is written as an explicit JSON null, so every key is always present in
     * the output.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id); put("date", date); put("time", time); put("title", title); put("detail", detail)
    }
    companion object {
        // A JSON null is a primitive whose content is "null", so it maps back to a Kotlin null.
        fun fromJson(o: JsonObject) = CalendarEvent(
            id = (o["id"] as JsonPrimitive).content, date = (o["date"] as JsonPrimitive).content,
            time = (o["time"] as? JsonPrimitive)?.content?.takeIf { it != "null" },
            title = (o["title"] as JsonPrimitive).content,
            detail = (o["detail"] as? JsonPrimitive)?.content?.takeIf { it != "null" })
    }
}
