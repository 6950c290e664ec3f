package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.device.AudioRoute
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.CallState
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

/**
 * The Phone call surface. An incoming call leads with Answer / Decline;
 * once connected it shows the control grid and an optional keypad.
 *
 * Decline and End are bad-coloured, Answer is ok-coloured.
 */
@Composable
fun CallSurface(
    call: Call,
    durationMs: Long,
    onAnswer: () -> Unit,
    onHangUp: () -> Unit,
    onMute: (Boolean) -> Unit,
    onHold: (Boolean) -> Unit,
    onRoute: (AudioRoute) -> Unit,
    onDtmf: (Char) -> Unit,
    bluetoothAvailable: Boolean,
    network: String,
    modifier: Modifier = Modifier,
) {
    var keypadOpen by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf("") }

    Box(
        modifier
            .fillMaxSize()
            .background(Ambient.void),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 46.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Status line for the call stage.
            val stage = when (call.state) {
                CallState.INCOMING -> "INCOMING CALL"
                CallState.DIALLING -> "CALLING"
                CallState.RINGING -> "RINGING"
                CallState.ACTIVE -> "ON A CALL"
                CallState.HELD -> "ON HOLD"
                CallState.ENDED -> "CALL ENDED"
            }
            BasicText(
                stage,
                style = Ambient.sub.copy(
                    color = if (call.state == CallState.INCOMING) Ambient.accent2 else Ambient.textFaint,
                ),
            )

            Spacer(Modifier.height(38.dp))

            // Caller figure, name and number.
            AmbientGlyph("user", 44.dp, Ambient.text)
            Spacer(Modifier.height(16.dp))
            BasicText(call.displayName ?: call.number, style = Ambient.title.copy(fontSize = 26.sp))
            if (call.displayName != null) {
                Spacer(Modifier.height(4.dp))
                BasicText(call.number, style = Ambient.readout.copy(color = Ambient.textLo))
            }

            Spacer(Modifier.height(14.dp))
            // Elapsed time once connected; warn-coloured while on hold.
            BasicText(
                when {
                    call.connectedAtMs != null -> formatDuration(durationMs)
                    call.state == CallState.INCOMING -> "is calling"
                    else -> "connecting…"
                },
                style = Ambient.readout.copy(
                    color = if (call.state == CallState.HELD) Ambient.warn else Ambient.textMid,
                    fontSize = 17.sp,
                ),
            )

            Spacer(Modifier.height(8.dp))
            BasicText(network, style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 11.5.sp))

            Spacer(Modifier.weight(1f))

            if (call.state == CallState.INCOMING) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    CallAction("hangup-decline", "Decline", Ambient.bad, large = true, onClick = onHangUp)
                    CallAction("phone", "Answer", Ambient.ok, large = true, onClick = onAnswer)
                }
            } else {
                // The core six-button grid.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    CallAction(
                        "mic", if (call.muted) "Unmute" else "Mute",
                        if (call.muted) Ambient.accent2 else Ambient.text,
                        onClick = { onMute(!call.muted) },
                    )
                    CallAction(
                        "pause", if (call.state == CallState.HELD) "Resume" else "Hold",
                        if (call.state == CallState.HELD) Ambient.warn else Ambient.text,
                        enabled = call.state == CallState.ACTIVE || call.state == CallState.HELD,
                        onClick = { onHold(call.state != CallState.HELD) },
                    )
                    CallAction(
                        "speaker", "Speaker",
                        if (call.route == AudioRoute.SPEAKER) Ambient.accent2 else Ambient.text,
                        onClick = { onRoute(if (call.route == AudioRoute.SPEAKER) AudioRoute.EARPIECE else AudioRoute.SPEAKER) },
                    )
                }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    CallAction(
                        "bluetooth", "Headset",
                        if (call.route == AudioRoute.BLUETOOTH) Ambient.accent2 else Ambient.text,
                        enabled = bluetoothAvailable,
                        onClick = { onRoute(AudioRoute.BLUETOOTH) },
                    )
                    CallAction(
                        "grid", "Keypad",
                        if (keypadOpen) Ambient.accent2 else Ambient.text,
                        enabled = call.state == CallState.ACTIVE,
                        onClick = { keypadOpen = !keypadOpen },
                    )
                    CallAction("plus", "Add", Ambient.text, enabled = false, onClick = {})
                }

                if (keypadOpen) {
                    Spacer(Modifier.height(16.dp))
                    // Digits sent so far, echoed above the keypad.
                    BasicText(
                        sent.ifEmpty { " " },
                        style = Ambient.readout.copy(color = Ambient.textHi, fontSize = 18.sp),
                    )
                    Spacer(Modifier.height(8.dp))
                    Keypad(
                        onDigit = { sent += it; onDtmf(it.first()) },
                        onBackspace = { keypadOpen = false },
                        onConfirm = { keypadOpen = false },
                        confirmEnabled = true,
                    )
                }

                Spacer(Modifier.height(30.dp))
                CallAction("hangup-decline", "End", Ambient.bad, large = true, onClick = onHangUp)
            }

            Spacer(Modifier.height(14.dp))
        }
    }
}

@Composable
private fun CallAction(
    glyph: String,
    label: String,
    tint: Color,
    large: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The press is read from the interaction source, so it lasts as long as the pointer is down.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.90f else 1f,
        spring(stiffness = 900f),
        label = "callPress",
    )
    val diameter = if (large) 72.dp else 60.dp
    Column(
        Modifier.scale(scale),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            Modifier
                .size(diameter)
                .clip(CircleShape)
                .background(if (large) tint.copy(alpha = 0.22f) else Ambient.text.copy(alpha = if (enabled) 0.09f else 0.04f))
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                ) {
                    onClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The decline action is drawn with the phone glyph.
            AmbientGlyph(if (glyph == "hangup-decline") "phone" else glyph, if (large) 26.dp else 21.dp, if (enabled) tint else Ambient.text.copy(alpha = 0.25f))
        }
        Spacer(Modifier.height(7.dp))
        BasicText(
            label,
            style = Ambient.label.copy(
                color = if (enabled) Ambient.text else Ambient.text.copy(alpha = 0.3f),
                fontSize = 12.5.sp,
            ),
        )
    }
}

/** Formats elapsed call time as mm:ss, or h:mm:ss from one hour on. */
fun formatDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "$h:${two(m)}:${two(s)}" else "${two(m)}:${two(s)}"
}

private fun two(v: Long): String = v.toString().padStart(2, '0')
