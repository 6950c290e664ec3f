/*
 * Browses the machine's file storage one folder at a time, opens a text file read-only, creates
 * folders and text files, and deletes entries. FilesApp holds the navigation state: the current
 * folder path (empty for the root), the entry being read, which create form is open, and a failure
 * note. Listing, Reader and Create report back through callbacks, and FilesApp makes the provider
 * calls. Each create or delete bumps a version counter that Listing keys its read on.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.data.FileEntry
import com.daldavex.mobile.runtime.data.FilesProvider
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

@Composable
fun FilesApp(host: MachineHost) {
    val files = host.files
    // Returns before any state is remembered, so a host without a provider shows only this
    // message.
    if (files == null) {
        EmptyState("folder", "No file storage", "This machine has no files provider.")
        return
    }
    var dir by remember { mutableStateOf("") }
    var opened by remember { mutableStateOf<FileEntry?>(null) }
    // "folder" or "file" while the create form is open.
    var creating by remember { mutableStateOf<String?>(null) }
    // The last refusal or false result, kept on screen until the next action.
    var note by remember { mutableStateOf<String?>(null) }
    // The provider is not observable, so every change bumps this to read the folder again.
    var version by remember { mutableStateOf(0) }

    // These local copies let the delegated state be smart-cast to non-null below.
    val file = opened
    val kind = creating
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        if (file != null) {
            Reader(files, file) { opened = null }
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (dir.isNotEmpty()) {
                    // Going up drops the last path segment. "docs/notes" becomes "docs", and
                    // "docs", which has no slash, becomes the empty root path.
                    Box(Modifier.size(40.dp).then(tap { dir = dir.substringBeforeLast('/', ""); note = null }), contentAlignment = Alignment.Center) {
                        AmbientGlyph("back", 19.dp, Ambient.accent2)
                    }
                    Spacer(Modifier.width(6.dp))
                }
                // The root shows the provider's own label in place of an empty path.
                BasicText(if (dir.isEmpty()) files.rootLabel else dir, Modifier.weight(1f), style = Ambient.readout, maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                Action("Folder", Modifier.weight(1f), glyph = "plus") { creating = "folder"; note = null }
                Spacer(Modifier.width(9.dp))
                Action("Text file", Modifier.weight(1f), glyph = "plus") { creating = "file"; note = null }
            }
            Spacer(Modifier.height(10.dp))
            note?.let {
                BasicText(it, style = Ambient.label.copy(color = Ambient.bad))
                Spacer(Modifier.height(8.dp))
            }
            // Switching between Folder and Text file while the form is open keeps the same Create
            // in place, so the typed name carries over.
            if (kind != null) {
                Create(kind, onCancel = { creating = null }) { name, content ->
                    val path = if (dir.isEmpty()) name else "$dir/$name"
                    // At the root the name is the whole path. Otherwise it is joined under the
                    // folder, so "new.txt" in "docs" gives "docs/new.txt". A folder ignores the
                    // content. A false answer leaves a note. The form closes and the listing is
                    // re-read whether or not the call succeeded.
                    val done = if (kind == "folder") files.mkdir(path) else files.writeText(path, content)
                    if (!done) note = "could not create $path"
                    creating = null
                    version++
                }
            } else {
                // Opening a folder moves into it. Opening a file swaps the whole screen for the
                // Reader until it is closed. A successful delete clears the note, and a failed one
                // replaces it.
                Listing(files, dir, version, onOpen = { e -> note = null; if (e.isDirectory) dir = e.path else opened = e }) { e ->
                    note = if (files.delete(e.path)) null else "could not delete ${e.path}"
                    version++
                }
            }
        }
    }
}

/**
 * The read is cached per folder and version. Recomposition does not list the folder again until
 * the path changes or FilesApp bumps the version.
 */
@Composable
private fun Listing(files: FilesProvider, dir: String, version: Int, onOpen: (FileEntry) -> Unit, onDelete: (FileEntry) -> Unit) {
    // list() throws on a path the namespace refuses, which is said rather than shown as empty.
    val listing = remember(dir, version) { runCatching { files.list(dir) } }
    val entries = listing.getOrNull()
    when {
        // A failed read shows its exception message, or the fallback text when there is none.
        entries == null ->
            BasicText(listing.exceptionOrNull()?.message ?: "this folder cannot be read", style = Ambient.label.copy(color = Ambient.bad))
        entries.isEmpty() -> EmptyState("folder", "Empty folder", "Create a folder or a text file here.")
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Folders are labelled "folder" and files show their size in bytes. A tap on the row
            // opens the entry, and a tap on the bin deletes it.
            entries.forEach { e ->
                ListRow(
                    title = e.name,
                    subtitle = if (e.isDirectory) "folder" else "${e.sizeBytes} bytes",
                    leading = { AmbientGlyph(if (e.isDirectory) "folder" else "file", 19.dp, Ambient.textLo) },
                    trailing = {
                        Box(Modifier.size(30.dp).then(tap { onDelete(e) }), contentAlignment = Alignment.Center) {
                            AmbientGlyph("trash", 15.dp, Ambient.text.copy(0.35f))
                        }
                    },
                    onClick = { onOpen(e) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Reads the file once while the same entry stays open, keyed on that entry. It shows the text as a
 * single block under a bar with the path and a back control.
 */
@Composable
private fun Reader(files: FilesProvider, file: FileEntry, onClose: () -> Unit) {
    val text = remember(file) { runCatching { files.readText(file.path) } }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).then(tap(onClick = onClose)), contentAlignment = Alignment.Center) {
            AmbientGlyph("back", 19.dp, Ambient.accent2)
        }
        Spacer(Modifier.width(6.dp))
        BasicText(file.path, Modifier.weight(1f), style = Ambient.readout, maxLines = 1)
    }
    Spacer(Modifier.height(10.dp))
    val shown = text.getOrNull()
    if (shown == null) {
        // Null is the provider's answer for a missing or binary file; a throw is a refused path.
        EmptyState("file", "This file cannot be shown", text.exceptionOrNull()?.message ?: "It is not a text file.")
    } else {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Card { BasicText(shown, style = Ambient.readoutHi) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The name is trimmed before it is passed on, and the Create button stays disabled while the name
 * is blank. The text is passed on untouched, and its field shows only for a file.
 */
@Composable
private fun Create(kind: String, onCancel: () -> Unit, onCreate: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    SectionLabel(if (kind == "folder") "NEW FOLDER" else "NEW TEXT FILE")
    Field(name, "Name", { name = it })
    if (kind == "file") {
        Spacer(Modifier.height(8.dp))
        Field(content, "Text", { content = it })
    }
    Spacer(Modifier.height(14.dp))
    Row(Modifier.fillMaxWidth()) {
        Action("Cancel", Modifier.weight(1f), tint = Ambient.textLo, onClick = onCancel)
        Spacer(Modifier.width(9.dp))
        Action("Create", Modifier.weight(1f), glyph = "check", tint = Ambient.ok, enabled = name.isNotBlank()) {
            onCreate(name.trim(), content)
        }
    }
    Spacer(Modifier.height(10.dp))
    BasicText(
        "Stored in this machine's own storage namespace.",
        style = Ambient.label.copy(color = Ambient.textLo, fontSize = 12.5.sp),
    )
}
