/*
 * Keeps all calendar events in a StateFlow that observers collect, loads them once from storage
 * when constructed, and rewrites the whole file after each add or remove. The list is kept sorted
 * by date, then by time, with a missing time compared as an empty string. On any date, untimed
 * events therefore come before timed ones. The on and upcoming queries only read the current
 * snapshot.
 */
package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Calendar store: events with a date (and optional time) and a short title,
 * kept sorted by date and time and persisted as JSON.
 */
class CalendarStore(private val storage: StateStorage, private val clock: Clock, private val ids: IdGenerator) {
    private val _events = MutableStateFlow<List<CalendarEvent>>(emptyList())
    val events: StateFlow<List<CalendarEvent>> = _events.asStateFlow()

    init {
        // With no stored file the list stays empty; a missing events array also gives an empty
        // list, and non-object entries are dropped.
        storage.read(FILE)?.let {
            val arr = (CanonicalJson.parse(it)["events"] as? JsonArray)
            // Stored order is not trusted, so the list is sorted again here.
            _events.value = arr?.mapNotNull { e -> (e as? JsonObject)?.let(CalendarEvent::fromJson) }
                ?.sortedWith(compareBy({ it.date }, { it.time ?: "" })) ?: emptyList()
        }
    }

    private fun persist() {
        val json = buildJsonObject {
            put("events", buildJsonArray { _events.value.forEach { add(it.toJson()) } })
            // The timestamp is refreshed on every write, even when no event changed.
            put("updated_at", clock.nowUtcIso())
        }
        storage.write(FILE, CanonicalJson.stringify(json))
    }

    fun add(date: String, time: String?, title: String, detail: String? = null): CalendarEvent {
        val e = CalendarEvent(ids.uuid4(), date, time, title.trim(), detail?.trim())
        // Rebuilding and re-sorting the whole list after each add keeps the sort order, so
        // upcoming can simply take from the front.
        _events.value = (_events.value + e).sortedWith(compareBy({ it.date }, { it.time ?: "" }))
        persist()
        return e
    }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file.
     */
    fun remove(id: String) { _events.value = _events.value.filterNot { it.id == id }; persist() }

    fun on(date: String): List<CalendarEvent> = _events.value.filter { it.date == date }
    /**
     * Dates are compared as strings, so this relies on them sorting correctly as text. Because the
     * list is already sorted, take returns the earliest matches. A limit of 0 gives an empty list,
     * and a negative limit makes take throw.
     */
    fun upcoming(fromDate: String, limit: Int = 10): List<CalendarEvent> =
        _events.value.filter { it.date >= fromDate }.take(limit)

    companion object { const val FILE = "calendar.json" }
}
