/*
 * Renders the assistant screen: a scrolling area that shows tap-to-send suggestions while there
 * are no turns, and the conversation once there are, above an input row with a send button. Turns
 * come from the host's Nova turn stream, while the draft text and busy flag are local state shared
 * by the field, the button and the suggestions. All sending goes through CoroutineScope.send. It
 * clears the draft, marks the screen busy, awaits the host's answer, then clears busy and opens an
 * app if the answer asks for one. Each reply is labeled with a colored source dot and text.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.data.NovaAction
import com.daldavex.mobile.runtime.data.NovaSource
import com.daldavex.mobile.runtime.data.NovaTurn
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Nova, the machine's assistant.
 *
 * Shows offline suggestions until the first turn, then the conversation.
 * Every answer is labeled with where it came from.
 */
@Composable
fun NovaApp(host: MachineHost, onOpenApp: (String) -> Unit) {
    // Collected as Compose state, so every new list from the host recomposes the screen; an empty
    // list is what selects the suggestions view.
    val turns by host.nova.turns.collectAsState()
    // Draft and busy are remembered so they survive recomposition, and send receives the
    // MutableState objects themselves so it can reset them.
    val draft = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize()) {
        // The weight makes this scrolling column take all height left over, which keeps the input
        // row pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = 18.dp)
        ) {
            if (turns.isEmpty()) {
                // A picked suggestion sends its own text rather than the draft, but send still
                // clears whatever draft was typed.
                Suggestions { scope.send(busy, draft, host, it, onOpenApp) }
            } else {
                turns.forEach { Turn(it) }
            }
            // The ellipsis stays visible from the moment send sets busy until host.nova.ask
            // returns.
            if (busy.value) {
                Spacer(Modifier.height(8.dp))
                BasicText("…", style = Ambient.body.copy(color = Ambient.textLo))
            }
            Spacer(Modifier.height(12.dp))
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f)) {
                Field(
                    value = draft.value,
                    placeholder = "Ask Nova",
                    onChange = { draft.value = it }
                )
            }
            Spacer(Modifier.width(8.dp))
            // Sending needs non-blank text and no pending answer. For example, a draft of "hi"
            // while idle can be sent, but the same draft during a pending answer cannot. The
            // background alpha and glyph tint below depend only on blankness, not on busy.
            val canSend = draft.value.isNotBlank() && !busy.value
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Ambient.accent.copy(alpha = if (draft.value.isBlank()) 0.08f else 0.3f))
                    .then(tap(canSend) { scope.send(busy, draft, host, draft.value, onOpenApp) }),
                contentAlignment = Alignment.Center
            ) {
                AmbientGlyph(
                    "send", size = 17.dp,
                    tint = if (draft.value.isBlank()) Ambient.textLo else Ambient.textHi
                )
            }
        }
    }

    // Keyed on the turn count, so the list scrolls to the bottom when a turn is added or removed,
    // but not when an existing turn changes in place.
    LaunchedEffect(turns.size) {
        scroll.animateScrollTo(scroll.maxValue)
    }
}

@Composable
private fun Suggestions(onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp)) {
        AmbientGlyph("nova", size = 30.dp, tint = Ambient.accent2)
        Spacer(Modifier.height(14.dp))
        BasicText("Nova", style = Ambient.title.copy(fontSize = 21.sp))
        Spacer(Modifier.height(5.dp))
        BasicText(
            "Part of the machine, not an app inside it. These work with no network:",
            style = Ambient.label.copy(fontSize = 13.5.sp)
        )
        Spacer(Modifier.height(16.dp))
        // These fixed prompts are sent verbatim when tapped; the text above presents them as
        // answerable without a network.
        listOf(
            "Call Jamie Ortega",
            "Text Jamie that I'm running late",
            "Open Files",
            "What is my battery?",
            "What machine is this?",
            "Is the Ambient Network connected?"
        ).forEach { suggestion ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Ambient.text.copy(alpha = 0.06f))
                    .then(tap { onPick(suggestion) })
                    .padding(horizontal = 13.dp, vertical = 11.dp)
            ) {
                BasicText(suggestion, style = Ambient.body.copy(fontSize = 15.sp))
            }
        }
    }
}

@Composable
private fun Turn(turn: NovaTurn) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = if (turn.fromPerson) Arrangement.End else Arrangement.Start
    ) {
        Column(
            Modifier.fillMaxWidth(0.9f),
            horizontalAlignment = if (turn.fromPerson) Alignment.End else Alignment.Start
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (turn.fromPerson) Ambient.accent.copy(alpha = 0.26f)
                        else Ambient.text.copy(alpha = 0.07f)
                    )
                    .padding(horizontal = 13.dp, vertical = 10.dp)
            ) {
                BasicText(turn.text, style = Ambient.body.copy(fontSize = 15.sp))
            }
            // Only replies get the provenance row; the person's own messages carry no source.
            if (!turn.fromPerson) {
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(
                                when (turn.source) {
                                    NovaSource.MACHINE -> Ambient.ok
                                    NovaSource.AMBIENT_NETWORK -> Ambient.accent2
                                    NovaSource.UNAVAILABLE -> Ambient.warn
                                }
                            )
                    )
                    Spacer(Modifier.width(6.dp))
                    BasicText(
                        text = when (turn.source) {
                            NovaSource.MACHINE -> "answered by this machine"
                            NovaSource.AMBIENT_NETWORK -> "Ambient Network"
                            NovaSource.UNAVAILABLE -> "no network"
                        } + actionSuffix(turn.action),
                        style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.5.sp)
                    )
                }
            }
        }
    }
}

/**
 * Maps each action to a service tag appended to the source label. None adds nothing, so plain
 * answers show only their source.
 */
private fun actionSuffix(action: NovaAction): String = when (action) {
    is NovaAction.PlacedCall -> "  ·  telephony service"
    is NovaAction.SentMessage -> "  ·  messaging service"
    is NovaAction.OpenApplication -> "  ·  application service"
    NovaAction.None -> ""
}

private fun CoroutineScope.send(
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    host: MachineHost,
    text: String,
    onOpenApp: (String) -> Unit
) {
    // Blank text and a pending answer are both ignored, so repeated taps while waiting cannot
    // start a second request.
    if (text.isBlank() || busy.value) return
    draft.value = ""
    busy.value = true
    // Runs in the composition's scope, so the request is cancelled if NovaApp leaves composition
    // before the answer arrives.
    launch {
        val turn = host.nova.ask(text)
        // Busy is cleared before any navigation. Only an OpenApplication action triggers
        // onOpenApp, with that action's appId.
        busy.value = false
        (turn.action as? NovaAction.OpenApplication)?.let { onOpenApp(it.appId) }
    }
}
