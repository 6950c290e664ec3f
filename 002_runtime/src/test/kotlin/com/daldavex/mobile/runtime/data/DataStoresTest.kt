/*
 * Checks the contact, calendar and files stores through a HostRig rooted at a machine subfolder of
 * the temp directory, which leaves room to create folders beside the namespace. Each test changes
 * a store through the host, then builds a second store over the same storage to show the change
 * was saved.
 */
package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.HostRig
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DataStoresTest {
    @TempDir lateinit var dir: Path
    /**
     * Lazy, so the rig is built only after JUnit has injected [dir].
     */
    private val rig by lazy { HostRig(dir.resolve("machine")) }

    @AfterEach fun close() = rig.close()

    @Test fun `contacts are seeded, added, searched, found by number, favourited, removed and reloaded`() {
        val c = rig.host.contacts
        assertEquals(listOf("Amanda Reyes", "Robert Williams", "Smith Dental"), c.contacts.value.map { it.name })
        // The padded name and number are trimmed on add; the search then matches a lowercase word
        // against more than names, since it finds a seeded contact and the new one's company.
        val zed = c.add("  Zed Ortiz ", " 555 0100 ", "Ortiz Joinery")
        assertEquals("Zed Ortiz", zed.name)
        assertEquals(listOf("Robert Williams", "Zed Ortiz"), c.search("joinery").map { it.name })
        // A number written with dots and no country code still finds the contact, so lookup does
        // not depend on the stored formatting.
        assertEquals("Robert Williams", c.byNumber("918.555.0142")?.name)
        c.setFavourite(zed.id, true)
        assertEquals(listOf("Robert Williams", "Smith Dental", "Zed Ortiz"), c.favourites.map { it.name })
        c.remove(c.byName("smith")!!.id)
        val reloaded = ContactStore(rig.storage, rig.clock, rig.ids).also { it.seedIfEmpty() }
        assertEquals(c.contacts.value, reloaded.contacts.value)
        // Three seeded, plus one added, minus one removed, leaves three after reload, and
        // seedIfEmpty adds nothing back.
        assertEquals(3, reloaded.contacts.value.size)
    }

    @Test fun `calendar events are added in order, listed as upcoming and removed`() {
        val cal = rig.host.calendar
        cal.add("2020-05-01", null, "Long past")
        val dentist = cal.add("2031-01-02", "09:30", " Dentist ")
        val party = cal.add("2031-01-02", null, "Party")
        cal.add("2031-01-01", "18:00", "Dinner")
        // The 2020 event falls before the from date. Sorting is by date, then by time within a
        // day: on 2031-01-02 the untimed event precedes the 09:30 one.
        assertEquals(listOf("Dinner", "Party", "Dentist"), cal.upcoming("2030-12-31").map { it.title })
        assertEquals(listOf("Dinner"), cal.upcoming("2030-12-31", limit = 1).map { it.title })
        cal.remove(party.id)
        // The reloaded store holds the trimmed dentist event alone, so the removal was saved.
        assertEquals(listOf(dentist), CalendarStore(rig.storage, rig.clock, rig.ids).on("2031-01-02"))
    }

    @Test fun `files are listed, written, read, made and deleted inside the namespace`() {
        val f = rig.host.files!!
        assertTrue(f.writeText("notes/today.txt", "milk"))
        assertEquals("milk", f.readText("notes/today.txt"))
        assertTrue(f.mkdir("archive/2031"))
        assertTrue(f.writeText("b.txt", "x"))
        // Folders come before files, each group in name order.
        assertEquals(listOf("archive", "notes", "b.txt"), f.list("").map { it.name })
        assertEquals("notes/today.txt", f.list("notes").single().path)
        assertTrue(f.delete("notes"))
        assertNull(f.readText("notes/today.txt"))
        // The namespace root itself cannot be deleted.
        assertFalse(f.delete(""))
    }

    @Test fun `a path that escapes the namespace is refused`() {
        val f = rig.host.files!!
        assertFalse(f.writeText("../escaped.txt", "x"))
        // An escaping write reports false, while an escaping list throws.
        assertFailsWith<IllegalArgumentException> { f.list("..") }
        assertFalse(Files.exists(dir.resolve("machine/escaped.txt")))
        // A link inside the namespace to a folder outside it does not carry a new file out.
        val outside = Files.createDirectories(dir.resolve("outside"))
        // rootLabel is used here as the real file-system path of the namespace root.
        Files.createSymbolicLink(Path.of(f.rootLabel, "door"), outside)
        assertFalse(f.writeText("door/new.txt", "x"))
        assertFalse(Files.exists(outside.resolve("new.txt")))
    }
}
