/*
 * Shows the machine's messages either as a list of conversations or as one open conversation with
 * a composer to send a reply. MessagesApp collects the message and contact flows from the host and
 * groups messages by peer into threads. It holds the open peer as state: null shows ThreadList,
 * and a peer number shows Thread. ThreadList reports a tapped peer through its callback, which
 * sets that state. Thread clears it on back and starts sends in its own coroutine scope, and
 * Bubble draws each message.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.daldavex.mobile.runtime.device.Message
import com.daldavex.mobile.runtime.device.MessageDirection
import com.daldavex.mobile.runtime.device.MessageTransport
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/// Messages: a list of threads grouped by peer, or the open thread with a
/// composer. Opening a thread marks it read.
@Composable
fun MessagesApp(host: MachineHost) {
    // When the host has no messaging service, a new empty flow is collected, so the screen shows
    // the empty state rather than failing.
    val messages by (host.messaging?.messages ?: MutableStateFlow(emptyList()))
        .collectAsState()
    val contacts by host.contacts.contacts.collectAsState()
    var openPeer by remember { mutableStateOf<String?>(null) }

    // Recomputed only when the message list changes. Each thread's messages are sorted oldest
    // first, and threads are ordered by their newest message, newest first. For example, peer A
    // with messages at 5 and 20 and peer B with one at 10 give [A, B]. last() cannot fail because
    // groupBy never makes an empty group.
    val threads = remember(messages) {
        messages.groupBy { it.peer }
            .mapValues { (_, ms) -> ms.sortedBy { it.atMs } }
            .toList()
            .sortedByDescending { it.second.last().atMs }
    }

    // Copied into a local val so the null check smart-casts.
    val peer = openPeer
    if (peer != null) {
        val contact = host.contacts.byNumber(peer)
        // The title is the contact name, otherwise the first stored peerName for that peer. It may
        // still be null, in which case Thread shows the raw peer.
        val title = contact?.name ?: messages.firstOrNull { it.peer == peer }?.peerName
        // A peer with no messages yet gets an empty thread instead of null.
        val thread = threads.firstOrNull { it.first == peer }?.second.orEmpty()
        Thread(
            peer = peer,
            name = title,
            messages = thread,
            host = host,
            onBack = { openPeer = null }
        )
    } else {
        ThreadList(threads, host) { openPeer = it }
    }

    // Keyed on openPeer, so it runs on every change. Going back and reopening the same peer calls
    // markRead again, and a null value does nothing.
    LaunchedEffect(openPeer) {
        openPeer?.let { host.messaging?.markRead(it) }
    }

    remember(contacts) { contacts.size }
}

@Composable
private fun ThreadList(
    threads: List<Pair<String, List<Message>>>,
    host: MachineHost,
    onOpen: (String) -> Unit
) {
    // An early return skips the scrolling list entirely when there are no threads.
    if (threads.isEmpty()) {
        EmptyState(
            "messages",
            "No messages",
            "Messages sent or received on this machine appear here. The developer console can deliver one."
        )
        return
    }
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
    ) {
        // Rows keep the newest-first order built by MessagesApp.
        threads.forEach { (peer, ms) ->
            val last = ms.last()
            val contact = host.contacts.byNumber(peer)
            // Only unread inbound messages count, so a user's own outbound messages never raise
            // the badge.
            val unread = ms.count { !it.read && it.direction == MessageDirection.INBOUND }
            // The title falls back from contact name to the last message's peerName and then to
            // the raw peer, so it is never null here.
            ListRow(
                title = contact?.name ?: last.peerName ?: peer,
                subtitle = last.body,
                leading = {
                    Avatar(initials = contact?.initials ?: "?", size = 38.dp)
                },
                trailing = {
                    if (unread > 0) {
                        // Drawn only when unread is above zero, so read threads show no badge.
                        Box(
                            Modifier.size(18.dp).clip(CircleShape).background(Ambient.accent2),
                            contentAlignment = Alignment.Center
                        ) {
                            BasicText(
                                "$unread",
                                style = Ambient.label.copy(color = Ambient.void, fontSize = 11.5.sp)
                            )
                        }
                    }
                }
            ) { onOpen(peer) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Thread(
    peer: String,
    name: String?,
    messages: List<Message>,
    host: MachineHost,
    onBack: () -> Unit
) {
    // The draft lives only while Thread is composed, so going back to the list discards unsent
    // text.
    var draft by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // Back row.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(26.dp).clip(CircleShape)
                    .then(tap { onBack() }),
                contentAlignment = Alignment.Center
            ) { AmbientGlyph("back", 17.dp, Ambient.text) }
            Spacer(Modifier.width(8.dp))
            BasicText(
                name ?: peer,
                style = Ambient.body.copy(fontSize = 16.sp)
            )
        }

        // weight(1f) gives the message list all the height left between the back row and the
        // composer, so the composer stays at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(horizontal = 18.dp, vertical = 8.dp)
        ) {
            for (message in messages) Bubble(message)
            Spacer(Modifier.height(8.dp))
        }

        // Composer.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Field(draft, "Message", { draft = it })
            }
            Spacer(Modifier.width(8.dp))
            // One flag drives both the tap's enabled state and the button's opacity, so
            // whitespace-only drafts can't be sent.
            val canSend = draft.isNotBlank()
            Box(
                Modifier.size(40.dp)
                    .clip(CircleShape)
                    .background(
                        Ambient.accent.copy(alpha = if (canSend) 0.30f else 0.08f)
                    )
                    .then(tap(enabled = canSend) {
                        // Trimming keeps the body non-empty because canSend already required a
                        // non-blank draft. Clearing the draft before launch turns canSend false on
                        // the next recomposition.
                        val body = draft.trim()
                        draft = ""
                        // rememberCoroutineScope is cancelled when Thread leaves composition, so a
                        // send still running then is cancelled too.
                        scope.launch(block = SendMessage(host, peer, body))
                    }),
                contentAlignment = Alignment.Center
            ) {
                AmbientGlyph("send", 17.dp, if (canSend) Ambient.textHi else Ambient.textLo)
            }
        }
    }

    // Keyed on the message count, so it runs on first display and whenever a message is added or
    // removed, but not when only a message's content changes.
    LaunchedEffect(messages.size) {
        // Stick to the newest message.
        scrollState.animateScrollTo(scrollState.maxValue)
    }
}

@Composable
private fun Bubble(message: Message) {
    // Outbound messages sit on the right with the accent tint, and every other direction sits on
    // the left.
    val isMine = message.direction == MessageDirection.OUTBOUND
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            Box(
                Modifier.clip(RoundedCornerShape(14.dp))
                    .background(
                        if (isMine) Ambient.accent.copy(alpha = 0.28f)
                        else Ambient.text.copy(alpha = 0.08f)
                    )
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart
            ) {
                BasicText(
                    message.body,
                    style = Ambient.body.copy(fontSize = 15.sp)
                )
            }
            Spacer(Modifier.height(2.dp))
            BasicText(
                when (message.transport) {
                    MessageTransport.SMS -> "SMS"
                    MessageTransport.RTC -> "Ambient RTC"
                    MessageTransport.FULLLOBBY -> "FullLobby"
                },
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.sp)
            )
        }
    }
}
