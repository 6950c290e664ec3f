/*
 * Builds the home screen in Compose. HomeScreen stacks a greeting, the machine model, an Ask Nova
 * row, a machine status strip and an application grid in one vertically scrolling column. Data
 * flows one way: the caller passes a MachineReadout, an optional line string and the app list, and
 * each section only reads them. Taps leave through two callbacks: onAskNova, and onOpen, which
 * receives the tapped app's appId. Each tile keeps its own pressed flag and animated scale, and no
 * state is shared between sections.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.MachineReadout

/*
 * HOME SCREEN
 * ───────────
 *   - greeting + machine model;
 *   - Ask Nova row;
 *   - machine status strip — Ambient Network, machine enum id, Ambient Line
 *     and MSCAN, each on its own row;
 *   - APPLICATIONS grid.
 */
@Composable
fun HomeScreen(
    greeting: String,
    readout: MachineReadout,
    line: String?,
    apps: List<AmbientApp>,
    onOpen: (String) -> Unit,
    onAskNova: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scroll comes before padding, so the scroll area fills the whole screen while the 20dp
    // horizontal inset applies to the content inside it.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(14.dp))

        BasicText(greeting, style = Ambient.title)
        Spacer(Modifier.height(2.dp))
        BasicText(
            readout.machineModel,
            style = Ambient.label,
        )

        Spacer(Modifier.height(16.dp))
        // The row only forwards taps to onAskNova; it holds no text state of its own.
        AskNova(onAskNova)

        Spacer(Modifier.height(16.dp))
        MachineStrip(readout, line)

        Spacer(Modifier.height(20.dp))
        BasicText("APPLICATIONS", style = Ambient.caption)
        Spacer(Modifier.height(12.dp))
        AppGrid(apps, onOpen = onOpen)

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * The clip comes before the background, so the tinted fill gets the 14dp rounded corners. Passing
 * indication = null removes the default press ripple, so a tap shows no visual feedback here.
 */
@Composable
private fun AskNova(onClick: () -> Unit) {
    // A tappable row, not a text field: it takes no input of its own.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ambient.text.copy(alpha = 0.07f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onClick() }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AmbientGlyph("nova", 18.dp, Ambient.accent2)
        Spacer(Modifier.width(10.dp))
        BasicText(
            "Ask Nova",
            style = Ambient.body.copy(color = Ambient.textLo),
        )
        Spacer(Modifier.weight(1f))
        AmbientGlyph("mic", 16.dp, Ambient.textLo)
    }
}

@Composable
private fun MachineStrip(readout: MachineReadout, line: String?) {
    // Every row has the same dot + label + value + detail shape so network /
    // machine / line / MSCAN read as parallel readings.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Ambient.glass)
            .padding(14.dp),
    ) {
        // The dot and value colour come from Ambient.stateColour applied to the network value
        // itself, so the colour follows whatever state string the readout reports.
        StripRow(
            label = "Ambient Network",
            value = readout.ambientNetwork,
            detail = readout.ambientNetworkDetail,
            valueColour = Ambient.stateColour(readout.ambientNetwork),
        )
        Spacer(Modifier.height(10.dp))
        // Machine identity is a SEPARATE row from health: the id is the machine
        // (accent-neutral), health is state (coloured).
        StripRow(
            label = "Machine",
            value = readout.enumId,
            detail = "${readout.enumIdState} · generation ${readout.generation}",
            valueColour = Ambient.textMid,
        )
        // The line row is driven only by whether line is null. With null it shows "NOT
        // PROVISIONED" with a dimmed textLo dot and value. With any non-null string it shows that
        // string in Ambient.ok.
        Spacer(Modifier.height(10.dp))
        // The Ambient Line has its own row, kept apart from the network row.
        StripRow(
            label = "Ambient Line",
            value = line ?: "NOT PROVISIONED",
            detail = if (line != null) "bound to this machine by the Ambient Line Authority"
                     else "no line is bound to this machine",
            valueColour = if (line != null) Ambient.ok else Ambient.textLo,
        )
        Spacer(Modifier.height(10.dp))
        // The value shown is mscanSummary, but its colour comes from readout.health rather than
        // from the summary text.
        StripRow(
            label = "MSCAN",
            value = readout.mscanSummary,
            detail = readout.storageSummary,
            valueColour = Ambient.stateColour(readout.health),
        )
    }
}

/**
 * The same valueColour paints both the 6dp dot and the value text, so the two always match. The
 * dot's 5dp top padding lowers it toward the first text line, since the row is top-aligned. The
 * weighted column takes all width left after the dot and spacer. Inside it, the label sits on the
 * left and the value is pushed right by SpaceBetween, with the detail text on its own line below.
 */
@Composable
private fun StripRow(label: String, value: String, detail: String, valueColour: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(valueColour),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                BasicText(label, style = Ambient.label)
                BasicText(value, style = Ambient.readoutHi.copy(color = valueColour))
            }
            BasicText(
                detail,
                style = Ambient.readout.copy(color = Ambient.textLo, fontSize = 12.sp),
            )
        }
    }
}

/*
 * APPLICATION GRID
 * ────────────────
 * `columns` wide, filled row by row in list order. Icons are drawn with
 * AmbientGlyph.
 */
@Composable
fun AppGrid(apps: List<AmbientApp>, onOpen: (String) -> Unit, columns: Int = 4) {
    // One explicit Row per chunk of `columns` apps.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // chunked splits the list in order. For example, 10 apps with columns = 4 give rows of 4,
        // 4 and 2. An empty list draws no rows. chunked throws IllegalArgumentException if columns
        // is zero or negative.
        apps.chunked(columns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every tile sits in a weight(1f) box, so cells share the row width equally. The
                // padding spacers added after the loop keep a short row's cells the same width.
                // With 2 apps and 4 columns, 2 weighted spacers follow, so each tile still gets a
                // quarter of the row.
                row.forEach { app ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                        // The grid passes only appId outward; opening the app is left to the
                        // caller.
                        AppTile(app, onClick = { onOpen(app.appId) })
                    }
                }
                // Keep the grid aligned when a row isn't full.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun AppTile(app: AmbientApp, onClick: () -> Unit) {
    var pressed by remember { mutableStateOf(false) }
    // The scale animates toward 0.88 while pressed is true and back to 1 otherwise, using a spring
    // with stiffness 800.
    val scale by animateFloatAsState(
        if (pressed) 0.88f else 1f,
        spring(stiffness = 800f),
        label = "tilePress",
    )
    Column(
        Modifier
            .scale(scale)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                pressed = true
                onClick()
                pressed = false
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Unimplemented apps are only dimmed: the icon drops to alpha 0.42 and the label uses
        // textLo. The tile stays clickable and still calls onOpen, the same as an implemented app.
        AmbientGlyph(
            name = app.icon,
            size = 27.dp,
            tint = if (app.implemented) Ambient.text else Ambient.text.copy(alpha = 0.42f),
            strokeWidth = 1.6f,
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            app.name,
            style = Ambient.label.copy(
                color = if (app.implemented) Ambient.text else Ambient.textLo,
                fontSize = 13.sp,
            ),
        )
    }
}
