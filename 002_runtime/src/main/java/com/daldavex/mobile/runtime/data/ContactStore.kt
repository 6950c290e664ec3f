/*
 * Holds the address book in a StateFlow that is loaded once from a JSON file at construction and
 * rewritten whole after every change. Each mutator replaces the list value and then calls persist,
 * which writes every contact along with a timestamp from the clock. Lookups and search read only
 * the current value and never touch storage.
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

class ContactStore(
    private val storage: StateStorage,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    init { load() }

    private fun load() {
        // A missing file, or a document without a contacts array, leaves the list empty.
        val raw = storage.read(FILE) ?: return
        val doc = CanonicalJson.parse(raw)
        val array = doc["contacts"] as? JsonArray ?: return
        // Entries that Contact.fromJson rejects are dropped, and sorting by lowercase name matches
        // the order that add keeps.
        _contacts.value = array.mapNotNull { (it as? JsonObject)?.let { Contact.fromJson(it) } }.sortedBy { it.name.lowercase() }
    }

    private fun persist() {
        val o = buildJsonObject {
            put("contacts", buildJsonArray { _contacts.value.forEach { add(it.toJson()) } })
            put("updated_at", clock.nowUtcIso())
        }
        storage.write(FILE, CanonicalJson.stringify(o))
    }

    /** Adds a new contact with trimmed fields and keeps the list sorted by name. */
    fun add(name: String, number: String?, company: String? = null, favourite: Boolean = false): Contact {
        val c = Contact(ids.uuid4(), name.trim(), number?.trim(), company?.trim(), favourite = favourite)
        // Assigning a new list rather than changing the old one is what makes the StateFlow emit
        // to its collectors.
        _contacts.value = (_contacts.value + c).sortedBy { it.name.lowercase() }
        persist()
        return c
    }

    fun remove(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten with a new
        // timestamp.
        _contacts.value = _contacts.value.filterNot { it.id == id }
        persist()
    }

    fun setFavourite(id: String, favourite: Boolean) {
        // Map keeps the existing order, which is correct because the favourite flag plays no part
        // in sorting.
        _contacts.value = _contacts.value.map { if (it.id == id) it.copy(favourite = favourite) else it }
        persist()
    }

    /**
     * Computed from the current value on each access, so it is a snapshot and not observable.
     */
    val favourites: List<Contact>
        get() = _contacts.value.filter { it.favourite }

    /** Lookup by number, matching on the last 10 digits. */
    fun byNumber(number: String?): Contact? {
        if (number.isNullOrBlank()) return null
        // For example, "+1 (918) 555-0142" gives "9185550142", which also matches a stored
        // "918-555-0142".
        val digits = number.filter { it.isDigit() }.takeLast(10)
        if (digits.isEmpty()) return null
        return _contacts.value.firstOrNull { c -> c.number?.filter { it.isDigit() }?.takeLast(10) == digits }
    }

    /** Lenient name lookup: exact → starts-with → contains (case-insensitive). */
    fun byName(query: String): Contact? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        return _contacts.value.firstOrNull { it.name.lowercase() == q }
            ?: _contacts.value.firstOrNull { it.name.lowercase().startsWith(q) }
            ?: _contacts.value.firstOrNull { it.name.lowercase().contains(q) }
    }

    fun search(query: String): List<Contact> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return _contacts.value
        // The number is matched as stored, punctuation included, so "555-0142" finds the entry but
        // "9185550142" does not.
        return _contacts.value.filter {
            it.name.lowercase().contains(q) || it.company?.lowercase()?.contains(q) == true || it.number?.contains(q) == true
        }
    }

    /** Seeds a few starter contacts when the store is empty. */
    fun seedIfEmpty() {
        // Each add persists on its own, so seeding writes the file three times.
        if (_contacts.value.isNotEmpty()) return
        add("Robert Williams", "+1 (918) 555-0142", "Williams Joinery", favourite = true)
        add("Smith Dental", "+1 (918) 555-0177", "Smith Dental Practice", favourite = true)
        add("Amanda Reyes", "+1 (415) 555-0199")
    }

    companion object { const val FILE = "contacts.json" }
}
