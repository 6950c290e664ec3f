/*
 * Lists calendar events from today onward, with one label per date, a form to add an event and a
 * bin on each row to remove one. The events flow from host.calendar is collected only so that a
 * change recomposes. The rows themselves come from upcoming(today, ...) grouped by date. The
 * header's plus control swaps the list for the add form and back again. Saving calls
 * host.calendar.add and closes the form through its onDone callback.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.ShellClock

@Composable
fun CalendarApp(host: MachineHost, clock: ShellClock) {
    val events by host.calendar.events.collectAsState()
    // This is read on every recomposition. The byDate grouping is keyed on it, so the range start
    // and the TODAY label follow the clock once something recomposes after the day changes.
    val today = clock.isoDate()
    var adding by remember { mutableStateOf(false) }
    // Keyed on the collected list so an added or removed event shows at once.
    val byDate = remember(events, today) { host.calendar.upcoming(today, Int.MAX_VALUE).groupBy { it.date } }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText("From $today", Modifier.weight(1f), style = Ambient.label)
            Box(Modifier.size(40.dp).then(tap { adding = !adding }), contentAlignment = Alignment.Center) {
                AmbientGlyph(if (adding) "back" else "plus", 19.dp, Ambient.accent2)
            }
        }
        Spacer(Modifier.height(8.dp))
        // The form replaces the list while it is open. Its fields live inside AddEvent, so closing
        // and reopening the form starts again from today's date and empty fields.
        if (adding) {
            AddEvent(host, today) { adding = false }
        } else if (byDate.isEmpty()) {
            EmptyState("workspace", "Nothing coming", "Events from today on appear here.")
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                byDate.forEach { (date, onDay) ->
                    SectionLabel(if (date == today) "TODAY · $date" else date)
                    // For example, time null and detail "Room 4" give the subtitle "all day  ·
                    // Room 4". A null detail is dropped, which leaves only the time or "all day".
                    // The bin removes the event by its id.
                    onDay.forEach { e ->
                        ListRow(
                            title = e.title,
                            subtitle = listOfNotNull(e.time ?: "all day", e.detail).joinToString("  ·  "),
                            trailing = {
                                Box(Modifier.size(30.dp).then(tap { host.calendar.remove(e.id) }), contentAlignment = Alignment.Center) {
                                    AmbientGlyph("trash", 15.dp, Ambient.text.copy(0.35f))
                                }
                            },
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Holds the four form fields in its own remembered state and hands them to host.calendar.add on
 * save. onDone runs right after add, so the parent closes the form.
 */
@Composable
private fun AddEvent(host: MachineHost, today: String, onDone: () -> Unit) {
    var date by remember { mutableStateOf(today) }
    var time by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth()) {
        SectionLabel("NEW EVENT")
        Field(date, "Date (yyyy-mm-dd)", { date = it })
        Spacer(Modifier.height(8.dp))
        Field(time, "Time (optional, hh:mm)", { time = it })
        Spacer(Modifier.height(8.dp))
        Field(title, "Title", { title = it })
        Spacer(Modifier.height(8.dp))
        Field(detail, "Detail (optional)", { detail = it })
        Spacer(Modifier.height(14.dp))
        // Save is enabled only while the title is not blank, and the title is sent as typed. The
        // time is trimmed and sent as null when blank. The detail is sent as null when blank but
        // is otherwise left untrimmed.
        Action("Save", Modifier.fillMaxWidth(), glyph = "check", tint = Ambient.ok, enabled = title.isNotBlank()) {
            // A cleared date means today, so an event is never filed under a blank date that
            // sorts before every day and never shows as upcoming.
            host.calendar.add(date.trim().ifBlank { today }, time.trim().ifBlank { null }, title, detail.ifBlank { null })
            onDone()
        }
        Spacer(Modifier.height(10.dp))
        BasicText(
            "Stored on this machine, in its own storage namespace.",
            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
        )
    }
}
