package com.daldavex.mobile.desktop.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.daldavex.mobile.desktop.DesktopMachine
import com.daldavex.mobile.desktop.prefs
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.SessionState
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientShell
import com.daldavex.mobile.shell.DarkPalette
import com.daldavex.mobile.shell.LightPalette
import com.daldavex.mobile.shell.LocalPalette
import com.daldavex.mobile.shell.MachineReadout
import com.daldavex.mobile.shell.ShellClock
import com.daldavex.mobile.shell.ShellState
import com.daldavex.mobile.shell.apps.NovaApp
import com.daldavex.mobile.shell.screens.Keypad

import java.awt.GraphicsEnvironment

import kotlinx.coroutines.launch

private const val SIZE_KEY = "companion_size"

/**
 * The companion: a small undecorated window on the same machine, shell state and clock as the
 * harness, so switching windows keeps the phone where it was. Its size steps along
 * [CompanionSize], and each size shows what its summary says.
 */
@Composable
fun CompanionWindow(
    machine: DesktopMachine,
    shell: ShellState,
    clock: ShellClock,
    onOpenHarness: () -> Unit,
    onExit: () -> Unit,
) {
    var size by remember {
        // The saved size is fitted to this screen's usable height, so a size chosen on a taller
        // screen cannot open past the bottom edge.
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
        mutableStateOf(CompanionSize.byName(runCatching { prefs().get(SIZE_KEY, null) }.getOrNull()).fitting(screen.toFloat()))
    }
    var pinned by remember { mutableStateOf(false) }
    // The bar and the panel show the machine without AmbientShell, which is where the boot
    // starts; started on the machine's scope so closing this window cannot cut a boot short.
    LaunchedEffect(Unit) { machine.scope.launch { machine.host.bootIfNeeded() } }
    val windowState = rememberWindowState(size = size.size)
    val step = { next: CompanionSize ->
        size = next
        windowState.size = next.size
        runCatching { prefs().put(SIZE_KEY, next.name) }
    }

    Window(
        onCloseRequest = onExit, state = windowState, title = "Ambient — companion",
        undecorated = true, resizable = false, alwaysOnTop = pinned,
        onKeyEvent = { ev ->
            if (ev.type == KeyEventType.KeyDown && ev.key == Key.F3) { onOpenHarness(); true } else false
        },
    ) {
        Column(Modifier.fillMaxSize().background(Color(0xFF07080B))) {
            // The chrome row doubles as the drag handle, since the window has no title bar.
            WindowDraggableArea {
                Row(
                    Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(size.label.uppercase(), Modifier.weight(1f), style = chromeText(Color(0xFF4D5A6E)))
                    ChromeButton("harness", false, onOpenHarness)
                    ChromeGlyph.entries.forEach { glyph ->
                        ChromeButton(glyph.name.lowercase(), glyph == ChromeGlyph.PIN && pinned) {
                            when (glyph) {
                                ChromeGlyph.SMALLER -> step(size.smaller())
                                ChromeGlyph.LARGER -> step(size.larger())
                                ChromeGlyph.PIN -> pinned = !pinned
                                ChromeGlyph.CLOSE -> onExit()
                            }
                        }
                    }
                }
            }
            // The shell's palette for its scheme, as AmbientShell provides it, since the bar and the
            // panel draw shell parts outside it.
            CompositionLocalProvider(LocalPalette provides if (shell.scheme.isDark) DarkPalette else LightPalette) {
                Box(Modifier.fillMaxWidth().weight(1f).background(Ambient.void)) {
                    when (size) {
                        CompanionSize.BAR -> LineBar(machine)
                        CompanionSize.PANEL -> Glance(machine) { appId ->
                            // An app asked for from Nova needs the whole screen, so the window grows
                            // to the phone and opens it there, through consent as the shell would.
                            val app = AppRegistry.byId(appId)
                            if (app != null && machine.host.permissions.needsConsent(app)) machine.host.permissions.request(app)
                            else shell.open(appId)
                            step(CompanionSize.PHONE)
                        }
                        CompanionSize.PHONE, CompanionSize.HANDSET -> AmbientShell(machine.host, clock, onExit, state = shell)
                    }
                }
            }
        }
    }
}

/**
 * The line shown where the keys or Nova would be while the machine has no unlocked owner, or null
 * once it has: the bar and the panel draw no enrolment or lock screen, so they act only then.
 */
@Composable
private fun closedLine(machine: DesktopMachine): String? =
    when (machine.host.session.collectAsState().value?.state) {
        SessionState.ACTIVE -> null
        SessionState.LOCKED -> "the phone is locked — larger opens it"
        else -> "the phone is new — larger opens it"
    }

/** BAR: the bound line, the telephony mode, and the keys dialling through the machine. */
@Composable
internal fun LineBar(machine: DesktopMachine) {
    val line by machine.host.lineBinding.line.collectAsState()
    val mode by machine.devices.telephony.mode.collectAsState()
    var entry by remember { mutableStateOf("") }
    Row(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Glimpse("line", line ?: "not bound")
            Glimpse("telephony", mode.name.lowercase())
            Spacer(Modifier.height(8.dp))
            BasicText(entry.ifEmpty { "—" }, style = Ambient.readoutHi.copy(fontSize = 18.sp))
        }
        val closed = closedLine(machine)
        if (closed != null) {
            BasicText(closed, Modifier.weight(1f), style = chromeText(Ambient.textMid))
        } else {
            // The pad keeps its own layout size and is drawn at 0.4 of it, so the full keypad fits
            // the bar's height.
            Box(Modifier.width(100.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Keypad(
                    onDigit = { if (entry.length < 18) entry += it },
                    onBackspace = { entry = entry.dropLast(1) },
                    onConfirm = {
                        val number = entry
                        entry = ""
                        machine.scope.launch { machine.host.telephony?.dial(number, null) }
                    },
                    confirmEnabled = entry.isNotEmpty(),
                    modifier = Modifier.requiredSize(230.dp, 300.dp).scale(0.4f),
                )
            }
        }
    }
}

/** PANEL: Nova, under the machine at a glance. */
@Composable
internal fun Glance(machine: DesktopMachine, onOpenApp: (String) -> Unit) {
    val readout = MachineReadout.from(machine.host.machine.collectAsState().value)
    val line by machine.host.lineBinding.line.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
            Column(Modifier.weight(1f)) {
                Glimpse("network", readout.ambientNetwork)
                Glimpse("machine", "${readout.enumId}  ${readout.lifecycle}")
            }
            Column(Modifier.weight(1f)) {
                Glimpse("line", line ?: "not bound")
                Glimpse("MSCAN", readout.mscanSummary)
            }
        }
        val closed = closedLine(machine)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            if (closed == null) NovaApp(machine.host, onOpenApp)
            else BasicText(closed, Modifier.align(Alignment.Center), style = chromeText(Ambient.textMid))
        }
    }
}

@Composable
private fun Glimpse(label: String, value: String) {
    Row {
        BasicText(label, Modifier.width(72.dp), style = chromeText(Ambient.textLo))
        BasicText(value, style = chromeText(Ambient.text))
    }
}

/** A glyph button: a word stands in for the glyph, since no art exists for them. */
@Composable
private fun ChromeButton(word: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(5.dp))
            .background(if (on) Color(0xFF22C8F4).copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick).padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        BasicText(word, style = chromeText(if (on) Color(0xFF22C8F4) else Color(0xFF8A97AB)))
    }
}

private fun chromeText(color: Color) = TextStyle(color = color, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
