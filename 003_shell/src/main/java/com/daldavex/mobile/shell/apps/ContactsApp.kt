/*
 * Renders a contacts screen over the machine's shared contact store. The store's contacts flow is
 * collected as Compose state, filtered through the store's search, and shown as rows that can
 * toggle a favourite or be removed. A round button flips between the list and an inline add form.
 * AddContact writes straight to the same store and then calls back to close itself, so a new entry
 * shows up once the collected contacts change and the search reruns.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

@Composable
fun ContactsApp(host: MachineHost) {
    val contacts by host.contacts.contacts.collectAsState()
    var query by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Keyed on both contacts and query, so search reruns after any store change as well as after
    // typing. It reads from host.contacts rather than from the collected list, so contacts acts
    // only as the trigger.
    val shown = remember(contacts, query) { host.contacts.search(query) }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Field(query, "Search", { query = it }) }
            Spacer(Modifier.width(9.dp))
            Box(
                Modifier.size(40.dp).clip(CircleShape).then(tap { adding = !adding }),
                contentAlignment = Alignment.Center,
            ) { AmbientGlyph(if (adding) "back" else "plus", 19.dp, Ambient.accent2) }
        }
        Spacer(Modifier.height(12.dp))
        // The form takes precedence over results. When onDone clears adding, the form leaves
        // composition and its remembered field text is discarded, so the next open starts empty.
        if (adding) {
            AddContact(host) { adding = false }
        } else if (shown.isEmpty()) {
            // A blank or whitespace-only query counts as no search, so the text reads No contacts
            // rather than quoting the query.
            EmptyState(
                "user",
                if (query.isBlank()) "No contacts" else "Nothing matches \"$query\"",
                "Contacts are held by the machine and shared with Phone, Messages and Nova.",
            )
        } else {
            // This plain scrolling Column composes every row at once, not lazily.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The subtitle joins whichever of number and company are non-null: number 555 with
                // a null company gives 555. With both null the join is empty and becomes no
                // number.
                shown.forEach { c ->
                    ListRow(
                        title = c.name,
                        subtitle = listOfNotNull(c.number, c.company).joinToString("  ·  ").ifBlank { "no number" },
                        leading = { Avatar(c.initials, 38.dp) },
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Writes the negation of the flag read at this composition. The
                                // tint below changes only once the collected list carries the new
                                // value.
                                Box(Modifier.size(30.dp).then(tap { host.contacts.setFavourite(c.id, !c.favourite) }), contentAlignment = Alignment.Center) {
                                    AmbientGlyph("check", 15.dp, if (c.favourite) Ambient.ok else Ambient.text.copy(0.22f))
                                }
                                Box(Modifier.size(30.dp).then(tap { host.contacts.remove(c.id) }), contentAlignment = Alignment.Center) {
                                    AmbientGlyph("trash", 15.dp, Ambient.text.copy(0.35f))
                                }
                            }
                        },
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun AddContact(host: MachineHost, onDone: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        SectionLabel("NEW CONTACT")
        Field(name, "Name", { name = it })
        Spacer(Modifier.height(8.dp))
        Field(number, "Number", { number = it })
        Spacer(Modifier.height(8.dp))
        Field(company, "Company (optional)", { company = it })
        Spacer(Modifier.height(14.dp))
        // Save stays disabled until the name has a non-whitespace character. Blank number and
        // company are stored as null, so the list subtitle skips them.
        Action("Save", Modifier.fillMaxWidth(), glyph = "check", tint = Ambient.ok, enabled = name.isNotBlank()) {
            host.contacts.add(name, number.ifBlank { null }, company.ifBlank { null })
            onDone()
        }
        Spacer(Modifier.height(10.dp))
        BasicText(
            "Stored on this machine, in its own storage namespace. " +
                "Nothing is synchronised anywhere — there is no account to synchronise with yet.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
    }
}
