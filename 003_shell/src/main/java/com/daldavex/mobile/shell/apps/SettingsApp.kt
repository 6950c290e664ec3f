/*
 * Builds the Settings screen as one scrolling column of sections, each reading its own part of the
 * host's state. Each section collects a host state flow with collectAsState, so the screen
 * recomposes whenever that state changes, and every button calls the matching host or ShellState
 * method directly. The line section also keeps its own form state and hands those holders to a
 * coroutine that writes back the claim's result. Opening the power overlay is the only action that
 * goes through ShellState rather than the host.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Ringtone
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.Overlay
import com.daldavex.mobile.shell.ShellState
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SettingsApp(host: MachineHost, state: ShellState) {
    // While no session exists the owner card falls back to "nobody" and "none" instead of failing.
    val session by host.session.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        SectionLabel("OWNER")
        Card {
            KeyValue("Name", session?.displayName ?: "nobody")
            KeyValue("SiloID", session?.siloId ?: "none")
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Lock and Sign out each take weight 1f, so they split the row equally around the 9 dp
            // gap.
            Action("Lock", Modifier.weight(1f), glyph = "lock") { host.lock() }
            Spacer(Modifier.width(9.dp))
            Action("Sign out", Modifier.weight(1f), glyph = "signout", tint = Ambient.bad) { host.signOut() }
        }
        Spacer(Modifier.height(16.dp))
        SectionLabel("APPEARANCE")
        // The label is read from ShellState, so it changes as soon as toggleScheme switches the
        // scheme.
        ListRow("Scheme", state.scheme.label, trailing = { BasicText("Switch", style = Ambient.label.copy(color = Ambient.accent2)) }) {
            state.toggleScheme()
        }
        Spacer(Modifier.height(16.dp))
        LineSection(host)
        Spacer(Modifier.height(16.dp))
        RingSection(host)
        Spacer(Modifier.height(16.dp))
        PermissionsSection(host)
        Spacer(Modifier.height(16.dp))
        SectionLabel("POWER")
        // The shell's power confirmation offers both restart and shut down.
        Action("Restart or shut down", Modifier.fillMaxWidth(), glyph = "power", tint = Ambient.warn) { state.show(Overlay.POWER) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun LineSection(host: MachineHost) {
    val line by host.lineBinding.line.collectAsState()
    // These values survive recomposition but not leaving the screen, so typed input and the last
    // message reset when Settings closes.
    val number = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // This scope is cancelled when the section leaves composition, which also cancels a claim that
    // is still running.
    val scope = rememberCoroutineScope()
    SectionLabel("AMBIENT LINE")
    Card {
        // A bound line shows in the ok colour and also offers Release; an unbound one shows "not
        // bound" in the dimmed colour.
        KeyValue("Line", line ?: "not bound", if (line != null) Ambient.ok else Ambient.textLo)
        if (line != null) {
            Spacer(Modifier.height(8.dp))
            Action("Release", Modifier.fillMaxWidth(), tint = Ambient.bad) { host.releaseLine() }
        }
    }
    Spacer(Modifier.height(8.dp))
    Field(number.value, "Number", { number.value = it })
    Spacer(Modifier.height(8.dp))
    Field(code.value, "Claim code", { code.value = it })
    Spacer(Modifier.height(8.dp))
    // The button stays disabled while a claim runs or the number is blank, so one tap cannot
    // launch two claims; an empty claim code is still allowed.
    Action("Claim", Modifier.fillMaxWidth(), glyph = "link", enabled = !busy.value && number.value.isNotBlank()) {
        // The claim clears busy itself once every outcome state is written.
        busy.value = true
        // ClaimLine receives the MutableState holders themselves rather than their values, so it
        // can write the outcome into them after this click handler has returned.
        scope.launch(block = ClaimLine(host, number, code, failed, message, busy))
    }
    // An empty message means nothing has been reported yet; failed picks the bad or ok colour for
    // the text.
    if (message.value.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        BasicText(message.value, style = Ambient.label.copy(color = if (failed.value) Ambient.bad else Ambient.ok))
    }
}

@Composable
private fun RingSection(host: MachineHost) {
    val ring by host.ringSettings.ring.collectAsState()
    SectionLabel("RINGING")
    Card {
        // One row per Ringtone entry, with a check mark only on the tone that matches the current
        // setting.
        Ringtone.entries.forEach { t ->
            ListRow(
                t.label,
                trailing = { if (t == ring.tone) AmbientGlyph("check", 15.dp, Ambient.ok) },
            ) { host.ringSettings.setTone(t) }
        }
        // Volume is held as a fraction and shown as a rounded percentage; for example 0.355
        // becomes 35.5, which rounds to 36%.
        KeyValue("Volume", "${(ring.volume * 100).roundToInt()}%")
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth()) {
            // The settings clamp the level to 0..1, so stepping past either end stays there.
            Action("Quieter", Modifier.weight(1f)) { host.ringSettings.setVolume(ring.volume - 0.1f) }
            Spacer(Modifier.width(9.dp))
            Action("Louder", Modifier.weight(1f)) { host.ringSettings.setVolume(ring.volume + 0.1f) }
        }
        // Tapping writes the opposite of the value now shown, so each tap flips vibration.
        ListRow("Vibrate", if (ring.vibrate) "on" else "off", trailing = {
            BasicText("Switch", style = Ambient.label.copy(color = Ambient.accent2))
        }) { host.ringSettings.setVibrate(!ring.vibrate) }
        // Preview plays the currently selected tone at the current volume, and is disabled on
        // hosts whose ringer cannot make sound.
        Action("Preview", Modifier.fillMaxWidth(), glyph = "speaker", enabled = host.ringer.canMakeSound) {
            host.ringer.preview(ring.tone, ring.volume)
        }
        if (!host.ringer.canMakeSound) {
            Spacer(Modifier.height(6.dp))
            BasicText("This host cannot play sound.", style = Ambient.label.copy(fontSize = 12.5.sp))
        }
    }
}

@Composable
private fun PermissionsSection(host: MachineHost) {
    val grants by host.permissions.grants.collectAsState()
    SectionLabel("PERMISSIONS")
    // Flattens the app to permission to grant map into one row per pair; for example an app with
    // two recorded permissions gives two triples.
    val rows = grants.flatMap { (appId, perms) -> perms.map { (p, g) -> Triple(appId, p, g) } }
    // With no rows, this note is the only thing shown below the label, since the loop draws
    // nothing.
    if (rows.isEmpty()) {
        BasicText("No app has been granted or denied anything yet.", style = Ambient.label)
    }
    rows.forEach { (appId, permission, grant) ->
        ListRow(
            title = "${AppRegistry.byId(appId)?.name ?: appId}  ·  ${permission.name.lowercase()}",
            subtitle = grant.name.lowercase(),
            trailing = {
                if (grant == GrantState.GRANTED) {
                    Action("Revoke", tint = Ambient.bad) { host.permissions.revoke(appId, permission) }
                }
            },
        )
    }
}
