/*
 * Renders a developer-console panel that shows and changes which line this machine answers on,
 * reports the media endpoint's live state, and switches telephony between simulated and carrier
 * modes. Every readout comes from StateFlows on the authority, telephony and RTC objects,
 * collected as Compose state so the panel redraws whenever they emit. Local remembered state holds
 * the number being edited, the last status message and the deployment's line list. Choosing a line
 * always calls authority.patch and then host.lineBinding.set with the same number. The private
 * Field helper draws the labelled single-line text input that edits the number.
 */
package com.daldavex.mobile.desktop.devconsole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.SwitchingTelephonyProvider
import com.daldavex.mobile.runtime.device.TelephonyMode
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.SignalWireLineAuthority
import com.daldavex.mobile.runtime.rtc.BrowserRtcProvider
import com.daldavex.mobile.runtime.rtc.RtcState

import kotlinx.coroutines.CoroutineScope

/**
 * The Ambient line panel: selects this machine's line, shows the media
 * endpoint's state and diagnostics, and switches the telephony mode.
 *
 * No SIP credentials are configured here; outbound dialling is not provisioned.
 */
@Composable
fun LinePanel(
    authority: SignalWireLineAuthority,
    telephony: SwitchingTelephonyProvider,
    rtc: BrowserRtcProvider,
    host: MachineHost,
    scope: CoroutineScope,
) {
    val status by authority.status.collectAsState()
    val mode by telephony.mode.collectAsState()
    val line by telephony.lineProvider.detail.collectAsState()

    val rtcState by rtc.state.collectAsState()
    val peers by rtc.peers.collectAsState()
    val micOn by rtc.microphoneEnabled.collectAsState()
    val diag by rtc.diagnostics.collectAsState()

    // Seeded from status.did only on first composition; later changes to the authority's number do
    // not overwrite what is being typed.
    var did by remember { mutableStateOf(status.did.orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    var deploymentLines by remember { mutableStateOf<List<String>>(emptyList()) }

    // This deployment's lines, as listed by the machine's line client.
    LaunchedEffect(Unit) {
        // With no line client the effect ends at once, the list stays empty and the chip row below
        // never appears; keyed on Unit, it runs once per entry into composition.
        val client = host.lineClient ?: return@LaunchedEffect
        when (val r = client.lines()) {
            is AmbientLineClient.Answer.Ok -> deploymentLines = r.value
            is AmbientLineClient.Answer.No -> message = "could not list lines: ${r.reason}"
        }
    }

    // Kept separate from did so the readouts show the number the authority holds, while room
    // follows the edit.
    val number = status.did
    // The room follows the number being edited, not the one already set.
    val digits = did.filter(Char::isDigit).takeLast(10)
    val room = if (digits.isNotEmpty()) "ambient-$digits" else "—"

    Section("AMBIENT LINE — THE MACHINE IS THE ENDPOINT")
    // The elvis only replaces null, so an empty but non-null number prints as an empty value, and
    // it is not highlighted.
    Readout("line", number ?: "not set", !number.isNullOrBlank())
    Readout("room", room)
    Readout("machine", host.controller.identity().enumId)
    Readout("authority", "https://authority.example/line")
    Spacer(Modifier.height(8.dp))

    Field(
        "line (did)",
        did,
        "+1…  the number assigned to this machine",
    ) { did = it }

    if (deploymentLines.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        BasicText(
            "lines on this deployment",
            style = TextStyle(
                color = Color(0xFF6B7A90),
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.14.sp,
            ),
        )
        Spacer(Modifier.height(4.dp))
        // Each chip selects its line and starts testing it.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // At most three chips are shown, so any further deployment lines cannot be picked here
            // and must be typed into the field.
            deploymentLines.take(3).forEach { l ->
                Chip(
                    l.removePrefix("+1"),
                    on = l == status.did,
                    modifier = Modifier.weight(1f),
                ) {
                    // Same steps as "Set line", plus an update to the local field so the text
                    // input and the room readout match the chosen chip.
                    did = l
                    authority.patch(status.space, "", "", l, "", "")
                    host.lineBinding.set(l)
                    message = "now testing $l  (room ambient-${l.filter(Char::isDigit).takeLast(10)})"
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    Button("Set line") {
        // Sends whatever is in the field, even if it is blank or has no digits.
        authority.patch(status.space, "", "", did, "", "")
        host.lineBinding.set(did)
        message = "line set to ${did.ifBlank { "nothing" }}"
    }
    Spacer(Modifier.height(10.dp))
    Section("MEDIA ENDPOINT")
    // Highlighted only in the CONNECTED state; every other state shows its lowercased name
    // unhighlighted.
    Readout("radio", rtcState.name.lowercase(), rtcState == RtcState.CONNECTED)
    Readout("microphone", if (micOn) "live" else "not sending")
    Readout(
        "in the room",
        if (peers.isEmpty()) "nobody"
        else peers.joinToString(", ") { if (it.isSip) "telephone ${it.number.orEmpty()}" else it.identity },
    )
    // Opens the media window and reports what came of it.
    Button("Open the media window") { message = rtc.open() }

    // Live media diagnostics.
    Spacer(Modifier.height(8.dp))
    Readout(
        "mic permission",
        diag.micPermission,
        diag.micPermission == "granted",
    )
    Readout("input device", diag.micLabel ?: "—")
    Readout("output device", diag.speakerLabel ?: "—")
    Readout("publishing", if (diag.publishing) "yes" else "no", diag.publishing)
    Readout("subscribed tracks", "${diag.subscribedTracks}", diag.subscribedTracks > 0)
    Readout("rtp out / in", "${diag.packetsSent} / ${diag.packetsReceived}", diag.packetsSent > 0 && diag.packetsReceived > 0)
    // Levels are scaled by 100 and truncated by toInt, so 0.427 shows as 42%.
    Readout("level in / out", "${(diag.inputLevel * 100).toInt()}% / ${(diag.outputLevel * 100).toInt()}%")
    // The ICE row is omitted while the state is null and highlighted only for "connected" or
    // "completed".
    diag.iceState?.let { Readout("ice", it, it == "connected" || it == "completed") }
    // Highlighted only when the diagnostics report twoWay; the packet counts above are not used to
    // decide it.
    Readout("two-way audio", if (diag.twoWay) "PROVEN" else "not proven", diag.twoWay)
    diag.note?.let { Readout("note", it) }

    Spacer(Modifier.height(10.dp))
    Readout("telephony", mode.name.lowercase(), mode == TelephonyMode.CARRIER)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("simulated", on = mode == TelephonyMode.SIMULATED, modifier = Modifier.weight(1f)) {
            // switchTo returns false when it refuses; the mode is then left as it was and only the
            // message changes.
            if (!telephony.switchTo(TelephonyMode.SIMULATED)) message = "cannot switch during a live call"
        }
        Chip("ambient line", on = mode == TelephonyMode.CARRIER, modifier = Modifier.weight(1f)) {
            if (!telephony.switchTo(TelephonyMode.CARRIER)) message = "cannot switch during a live call"
        }
    }
    // Shown only while the line provider's detail is non-null.
    line?.let { Spacer(Modifier.height(6.dp)); Readout("line says", it) }
    message?.let {
        Spacer(Modifier.height(6.dp))
        BasicText(
            it,
            style = TextStyle(
                color = if (it.startsWith("http") || it.startsWith("line set")) Color(0xFF3DDC91) else Color(0xFFE0A33E),
                fontSize = 9.5.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 13.sp,
            ),
        )
    }

    Spacer(Modifier.height(8.dp))
    BasicText(
        "To receive a real call: switch to AMBIENT LINE, open the media window and allow the " +
            "microphone, then dial the line from any telephone. The caller is put into this line's " +
            "room by the SIP bridge; the machine joins the same room and the two of you are " +
            "connected. There is no second handset anywhere in the path, which is why mute and " +
            "hold are this machine muting and holding itself.",
        style = TextStyle(color = Color(0xFF6B7A90), fontSize = 9.sp, lineHeight = 12.sp),
    )
    Spacer(Modifier.height(6.dp))
    BasicText(
        "Outbound dialling is NOT provisioned. It needs an outbound SIP trunk holding carrier " +
            "SIP credentials, which live on the line authority and never on a handset — a phone " +
            "that can originate billable calls is a phone whose theft is a financial event. " +
            "Dialling out reports that rather than showing a screen that cannot connect.",
        style = TextStyle(color = Color(0xFF6B7A90), fontSize = 9.sp, lineHeight = 12.sp),
    )
}

@Composable
private fun Field(label: String, value: String, placeholder: String, secret: Boolean = false, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        BasicText(
            label,
            style = TextStyle(color = Color(0xFF6B7A90), fontSize = 9.sp, fontFamily = FontFamily.Monospace),
        )
        Spacer(Modifier.height(3.dp))
        val textStyle = TextStyle(color = Color(0xFFCBD6E6), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        // Created on each recomposition of this helper rather than remembered.
        val transformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
        // Controlled input: it shows only the value passed in, so typing appears only after
        // onChange updates the caller's state.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.05f))
                .padding(horizontal = 9.dp, vertical = 8.dp),
            singleLine = true,
            textStyle = textStyle,
            visualTransformation = transformation,
            cursorBrush = SolidColor(Color(0xFF22C8F4)),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // The placeholder is drawn only while the value is empty, and inner() follows
                    // it so the cursor and text are layered over it.
                    BasicText(
                        placeholder,
                        style = TextStyle(color = Color(0xFF46536B), fontSize = 11.sp, fontFamily = FontFamily.Monospace),
                    )
                }
                inner()
            },
        )
    }
}
