/*
 * Renders a five-tab phone screen over the host's call log and contact list. PhoneApp collects
 * both as Compose state and picks one tab body by index. Every tab that can place a call hands a
 * number and an optional display name to dial, which starts the call from a coroutine scope tied
 * to this composition. Recents looks up each number through host.contacts.byNumber. Dialler keeps
 * its own typed entry and repeats that lookup whenever the entry changes. Voicemail only shows an
 * empty state.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.data.Contact
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.CallDirection
import com.daldavex.mobile.runtime.device.CallDisposition
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.screens.Keypad
import com.daldavex.mobile.shell.screens.formatDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Composable
fun PhoneApp(host: MachineHost) {
    val tabs = listOf("Favourites", "Recents", "Contacts", "Keypad", "Voicemail")
    // The tab index starts at 1, so Recents opens first; index 4, and any index not matched above,
    // falls to Voicemail through else.
    var tab by remember { mutableStateOf(1) }
    // Without telephony an empty flow is collected instead, so Recents shows its "No calls yet"
    // state rather than failing.
    val calls by (host.telephony?.calls ?: MutableStateFlow(emptyList<Call>())).collectAsState()
    val contacts by host.contacts.contacts.collectAsState()
    // Coroutines launched from this scope are cancelled when PhoneApp leaves composition, and a
    // dial still in flight is cancelled with them.
    val scope = rememberScope()
    Column(Modifier.fillMaxSize()) {
        Tabs(tabs, tab) { tab = it }; Spacer(Modifier.height(6.dp))
        // weight(1f) gives the tab body all the height left below the tab strip and spacer.
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> Favourites(contacts) { n, nm -> dial(scope, host, n, nm) }
                1 -> Recents(calls, host.contacts::byNumber) { n, nm -> dial(scope, host, n, nm) }
                2 -> ContactList(contacts) { n, nm -> dial(scope, host, n, nm) }
                3 -> Dialler(host) { n, nm -> dial(scope, host, n, nm) }
                else -> Voicemail()
            }
        }
    }
}

@Composable private fun rememberScope() = rememberCoroutineScope()

@Composable private fun Favourites(contacts: List<Contact>, onDial: (String, String?) -> Unit) {
    // Favourites keep the order they have in the contacts list.
    val favs = contacts.filter { it.favourite }
    if (favs.isEmpty()) { EmptyState("user", "No favourites", "Mark a contact as a favourite and it appears here."); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        // A contact with no number shows "no number" and a disabled call button, and tapping its
        // row does nothing, because both actions go through number?.let.
        favs.forEach { c ->
            ListRow(c.name, c.number ?: "no number", leading = { Avatar(c.initials) },
                trailing = { CallButton(enabled = c.number != null) { c.number?.let { onDial(it, c.name) } } },
                onClick = { c.number?.let { onDial(it, c.name) } })
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable private fun Recents(calls: List<Call>, resolve: (String) -> Contact?, onDial: (String, String?) -> Unit) {
    // Live calls are left out, and asReversed shows the list back to front, so the last element of
    // calls appears at the top.
    val list = calls.filterNot { it.isLive }.asReversed()
    if (list.isEmpty()) { EmptyState("phone", "No calls yet", "Calls placed or received on this machine appear here. The developer console can ring it."); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        list.forEach { call ->
            val contact = resolve(call.number)
            val missed = call.disposition == CallDisposition.MISSED
            // The title prefers the saved contact name, then the call's own displayName, then the
            // raw number.
            val label = contact?.name ?: call.displayName ?: call.number
            val sub = buildString {
                // The direction word is chosen by case: inbound and MISSED gives "Missed", any
                // other inbound call gives "Incoming", and any outbound call gives "Outgoing". An
                // outbound MISSED call therefore reads "Outgoing", though its title is still red.
                append(when { call.direction == CallDirection.INBOUND && missed -> "Missed"; call.direction == CallDirection.INBOUND -> "Incoming"; else -> "Outgoing" })
                // A suffix is added only for a disposition that is neither COMPLETED nor MISSED,
                // as " · " plus the enum name in lower case. A null disposition adds nothing.
                call.disposition?.let { if (it != CallDisposition.COMPLETED && !missed) append(" · ${it.name.lowercase()}") }
                // A duration is added only when both timestamps exist. For example, connectedAtMs
                // 1000 and endedAtMs 61000 pass 60000 ms to formatDuration.
                val c = call.connectedAtMs; val e = call.endedAtMs
                if (c != null && e != null) append(" · ${formatDuration(e - c)}")
            }
            ListRow(label, sub,
                leading = { Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
                    // The icon of a missed call is tinted Ambient.bad, matching its title colour.
                    AmbientGlyph("phone", 17.dp, if (missed) Ambient.bad else Ambient.textLo)
                } },
                trailing = { CallButton { onDial(call.number, contact?.name ?: call.displayName) } },
                titleColour = if (missed) Ambient.bad else Ambient.textHi,
                onClick = { onDial(call.number, contact?.name ?: call.displayName) })
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Each subtitle prefers the company, then the number, then "no number". Unlike Favourites, these
 * rows have no onClick, so only the call button dials.
 */
@Composable private fun ContactList(contacts: List<Contact>, onDial: (String, String?) -> Unit) {
    if (contacts.isEmpty()) { EmptyState("user", "No contacts", "Add someone in the Contacts application."); return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        contacts.forEach { c ->
            ListRow(c.name, c.company ?: c.number ?: "no number", leading = { Avatar(c.initials, 34.dp) },
                trailing = { CallButton(enabled = c.number != null) { c.number?.let { onDial(it, c.name) } } })
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable private fun Dialler(host: MachineHost, onDial: (String, String?) -> Unit) {
    var entry by remember { androidx.compose.runtime.mutableStateOf("") }
    // The lookup runs again only when entry changes, and it runs on the empty entry too.
    val match = remember(entry) { host.contacts.byNumber(entry) }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(12.dp))
        BasicText(if (entry.isEmpty()) " " else entry, style = Ambient.title.copy(fontSize = 28.sp))
        Spacer(Modifier.height(4.dp))
        // The hint shows only while the entry is empty. A typed number with no matching contact
        // shows a blank space instead.
        BasicText(match?.name ?: (if (entry.isEmpty()) "Enter a number" else " "),
            style = Ambient.label.copy(color = if (match != null) Ambient.accent2 else Ambient.textLo))
        Spacer(Modifier.height(14.dp))
        // Entry is capped at 18 characters; further digits are ignored. The call action is skipped
        // on an empty entry, matching confirmEnabled.
        Keypad(onDigit = { if (entry.length < 18) entry += it }, onBackspace = { entry = entry.dropLast(1) },
            onConfirm = { if (entry.isNotEmpty()) onDial(entry, match?.name) }, confirmEnabled = entry.isNotEmpty())
        Spacer(Modifier.height(14.dp))
        // The caller line is shown only when telephony exists and its line is non-null. Otherwise
        // the provisioning notice appears.
        BasicText(host.telephony?.line?.let { "Calling from $it" } ?: "No Ambient Line provisioned — Phase 7",
            style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 12.5.sp))
        Spacer(Modifier.height(16.dp))
    }
}

@Composable private fun Voicemail() {
    EmptyState("mic", "No voicemail", "Voicemail needs a line to leave messages on and somewhere to store them. Both arrive with the Ambient Line Authority in Phase 7.")
}

/**
 * Taps give no visual indication because indication is null. When disabled, the click is ignored,
 * the background alpha drops from 0.18 to 0.05, and the glyph fades.
 */
@Composable private fun CallButton(enabled: Boolean = true, onClick: () -> Unit) {
    Box(Modifier.size(34.dp).clip(CircleShape)
        .background(Ambient.ok.copy(alpha = if (enabled) 0.18f else 0.05f))
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center) {
        AmbientGlyph("phone", 15.dp, if (enabled) Ambient.ok else Ambient.text.copy(alpha = .25f))
    }
}

/**
 * The launch returns at once without waiting for the call. When host.telephony is null the
 * coroutine does nothing, so no call is placed and no error is shown.
 */
private fun dial(scope: CoroutineScope, host: MachineHost, number: String, name: String?) {
    scope.launch { host.telephony?.dial(number, name) }
}
