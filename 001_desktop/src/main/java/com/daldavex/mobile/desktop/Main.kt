/*
 * Builds one desktop machine (storage, devices, phone line, RTC and host) plus a shell, and shows
 * them in one of two windows chosen by a stored preference. main composes the machine, the shell
 * and a once-a-second clock, then switches between HarnessWindow and CompanionWindow. Every change
 * of window choice or console visibility is written to user Preferences. The harness window
 * centers the shell in a box sized to a device preset and applies the preset's safe insets. It
 * handles F2, F3 and Escape, and puts a clickable rail and an optional DevConsole beside the
 * stage.
 */
package com.daldavex.mobile.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.daldavex.mobile.desktop.companion.CompanionWindow
import com.daldavex.mobile.desktop.devconsole.DevConsole
import com.daldavex.mobile.desktop.devconsole.DevicePreset
import com.daldavex.mobile.desktop.devconsole.loadConsoleOpen
import com.daldavex.mobile.desktop.devconsole.saveConsoleOpen
import com.daldavex.mobile.runtime.DesktopClock
import com.daldavex.mobile.runtime.DesktopIdGenerator
import com.daldavex.mobile.runtime.DesktopNetworkProbe
import com.daldavex.mobile.runtime.DesktopStateStorage
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.SessionAuthority
import com.daldavex.mobile.runtime.desktopRegistry
import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.DesktopFilesProvider
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.device.DesktopDevices
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.device.RingSettings
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineBinding
import com.daldavex.mobile.runtime.line.SignalWireLineAuthority
import com.daldavex.mobile.runtime.rtc.BrowserRtcProvider
import com.daldavex.mobile.shell.AmbientShell
import com.daldavex.mobile.shell.LocalSafeInsets
import com.daldavex.mobile.shell.ShellClock
import com.daldavex.mobile.shell.ShellState
import com.daldavex.mobile.shell.rememberShellState

import java.awt.Desktop
import java.io.File
import java.net.URI
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference
import java.util.prefs.Preferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

// ----------------------------------------------------------------
// Machine.
// ----------------------------------------------------------------

/** Builds the desktop machine once per composition: storage, devices, line, RTC and the host. */
@Composable
internal fun rememberDesktopMachine(): DesktopMachine {
    // A SupervisorJob keeps one failed child coroutine from cancelling its siblings; the RTC
    // provider, devices, host and console all share this scope.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }
    val storage = remember { DesktopStateStorage() }
    val clock = remember { DesktopClock() }
    val ids = remember { DesktopIdGenerator() }
    val notifications = remember { NotificationService(storage, clock, ids) }
    val lineAuthority = remember { SignalWireLineAuthority() }
    // Recordings go in a "recordings" folder under the storage root, so they live with the rest of
    // the stored state.
    val rtc = remember { BrowserRtcProvider(scope, recordingsDir = File(storage.storageRoot, "recordings")) }
    // -Dambient.line.base points the program at another line service, such as the stand-in in stubs/.
    val lineClient = remember {
        // When the system property is unset, the client falls back to
        // AmbientLineClient.DEFAULT_BASE.
        AmbientLineClient(DesktopNetworkProbe(), System.getProperty("ambient.line.base") ?: AmbientLineClient.DEFAULT_BASE)
    }
    val lineBinding = remember {
        LineBinding(storage).also { binding ->
            // Adopt the authority's number when no line is bound yet.
            if (binding.line.value == null) {
                // A binding that already holds a line keeps it; when the authority reports no did,
                // the binding stays unbound.
                lineAuthority.status.value.did?.let { binding.set(it) }
            }
        }
    }
    // Filled once the host exists; the devices read the machine identity through it.
    val hostRef = remember { AtomicReference<MachineHost?>(null) }
    val ringSettings = remember { RingSettings(storage) }
    // The devices are built before the host exists, so the identity lambda reads hostRef on each
    // call; it returns "" until the host is stored or when any link in the chain is null.
    val devices = remember {
        DesktopDevices(clock, ids, scope, notifications, rtc, lineClient,
            { hostRef.get()?.controller?.identity()?.enumId ?: "" },
            { lineBinding.line.value },
            ringSettings)
    }
    val permissions = remember { PermissionRegistry(storage, clock) }
    // Contacts are seeded before they reach both the host and the Nova service, so both share one
    // populated store. The Nova service gets the controller's state as a lambda, so it reads the
    // current state on each call instead of a snapshot.
    val host = remember {
        val federation = Federation(DesktopNetworkProbe())
        val probe = DesktopNetworkProbe()
        val contacts = ContactStore(storage, clock, ids)
        contacts.seedIfEmpty()
        val controller = MachineController(storage, desktopRegistry(storage.storageRoot), federation, clock, ids,
            devices.registry)
        MachineHost(controller, SessionAuthority(storage, clock), devices.registry, notifications, contacts,
            CalendarStore(storage, clock, ids),
            DesktopFilesProvider(storage.storageRoot),
            NovaService(contacts, devices.telephony, devices.messaging, devices.battery, probe, federation,
                { controller.state() }, permissions, clock, ids),
            permissions, lineBinding, ringSettings, devices.ringer, lineAuthority, lineClient, scope,
            { url ->
                // Open the URL in the desktop browser, falling back to the Windows URL handler; failures are ignored.
                runCatching {
                    // The desktop browse action is used only when the platform supports it.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(URI(url))
                    } else {
                        ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start()
                    }
                }
            }).also { hostRef.set(it) }
    }
    // Every argument is already remembered, so the same wrapper comes back on each recomposition.
    return remember { DesktopMachine(host, devices, notifications, lineAuthority, rtc, scope) }
}

// ----------------------------------------------------------------
// The developer window: device + system chrome.
// ----------------------------------------------------------------

internal fun prefs(): Preferences =
    Preferences.userRoot().node("com/daldavex/mobile/desktop")

/**
 * An unknown stored name makes valueOf throw, and runCatching turns that, like any Preferences
 * failure, into COMPANION; a stored "FOO" shows the companion window.
 */
internal fun loadPresentation(): Presentation =
    runCatching { Presentation.valueOf(prefs().get("presentation", Presentation.COMPANION.name)) }
        .getOrDefault(Presentation.COMPANION)

/**
 * Write failures are dropped, so the in-memory choice still changes but may not survive a restart.
 */
internal fun savePresentation(p: Presentation) {
    runCatching { prefs().put("presentation", p.name) }
}

/**
 * The developer-harness entry point. It builds the one shared machine and shell and shows them
 * either in the companion window or in the harness window, next to an F2 developer console.
 */
fun main() = application {
    // The machine and shell are remembered above the window switch, so both keep their state when
    // the user moves between the harness and companion windows.
    val machine = rememberDesktopMachine()
    val shell = rememberShellState()
    val clock = rememberDesktopClock()

    var presentation by remember { mutableStateOf(loadPresentation()) }
    // Remembered once, so every window callback both changes the shown window and persists the
    // choice.
    val show = remember {
        { next: Presentation ->
            presentation = next
            savePresentation(next)
        }
    }

    // The preset is not persisted and starts as STANDARD on each launch, unlike the console flag.
    var preset by remember { mutableStateOf(DevicePreset.STANDARD) }
    var consoleOpen by remember { mutableStateOf(loadConsoleOpen()) }

    // Only one branch is composed at a time, so switching closes one window and opens the other.
    when (presentation) {
        Presentation.HARNESS -> HarnessWindow(
            machine = machine,
            shell = shell,
            clock = clock,
            preset = preset,
            onPresetChange = remember { { next: DevicePreset -> preset = next } },
            consoleOpen = consoleOpen,
            onConsoleOpenChange = remember {
                { next: Boolean ->
                    consoleOpen = next
                    saveConsoleOpen(next)
                }
            },
            onOpenCompanion = remember { { show(Presentation.COMPANION) } },
            onExit = remember(this) { { exitApplication() } },
        )
        Presentation.COMPANION -> CompanionWindow(
            machine = machine,
            shell = shell,
            clock = clock,
            onOpenHarness = remember { { show(Presentation.HARNESS) } },
            onExit = remember(this) { { exitApplication() } },
        )
    }
}

@Composable
internal fun HarnessWindow(
    machine: DesktopMachine,
    shell: ShellState,
    clock: ShellClock,
    preset: DevicePreset,
    onPresetChange: (DevicePreset) -> Unit,
    consoleOpen: Boolean,
    onConsoleOpenChange: (Boolean) -> Unit,
    onOpenCompanion: () -> Unit,
    onExit: () -> Unit,
) {
    // Opens at 1120 x 1000 dp, wide enough for the stage plus the console drawer.
    val windowState = rememberWindowState(width = 1120.dp, height = 1000.dp)
    Window(onCloseRequest = onExit, state = windowState, title = "Ambient OS Mobile — eVM Mobile",
        onKeyEvent = { ev ->
            when {
                // Only KeyDown is matched, so a held or released key does not toggle twice. F2
                // flips the consoleOpen value passed in at the last composition, which is the same
                // toggle the rail performs.
                ev.type == KeyEventType.KeyDown && ev.key == Key.F2 -> { onConsoleOpenChange(!consoleOpen); true }
                ev.type == KeyEventType.KeyDown && ev.key == Key.F3 -> { onOpenCompanion(); true }
                // The event counts as consumed only when shell.back() returns true, so an
                // unhandled Escape falls through to the window.
                ev.type == KeyEventType.KeyDown && ev.key == Key.Escape -> shell.back()
                else -> false
            }
        }) {
        // The stage takes all width left over by weight(1f), so opening the console narrows the
        // stage without resizing the device box.
        Row(Modifier.fillMaxSize().background(Color(0xFF07080B)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The stage: the device box centered on the developer surface at the preset's size.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(preset.width, preset.height).clip(RoundedCornerShape(26.dp)).background(Color(0xFF030B22)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The preset's insets reach the shell through LocalSafeInsets. The guides
                        // are composed after the shell, so the shaded bands draw on top of its
                        // content.
                        CompositionLocalProvider(LocalSafeInsets provides preset.insets) {
                            AmbientShell(machine.host, clock, onExit, state = shell)
                            SystemBarGuides(preset)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The caption repeats the preset label and its size in dp, with a reminder of
                    // the F3 shortcut.
                    BasicText(preset.label + "  ·  " + preset.widthDp + " x " + preset.heightDp +
                        " dp   ·   F3 — companion",
                        style = TextStyle(color = Color(0xFF4D5A6E), fontSize = 10.sp, fontFamily = FontFamily.Monospace))
                }
            }
            // Clicking the rail inverts the same flag as F2, and the persisting callback saves it.
            ConsoleHandle(consoleOpen) { onConsoleOpenChange(!consoleOpen) }
            if (consoleOpen) {
                DevConsole(machine.devices, machine.notifications, machine.lineAuthority,
                    machine.rtc, shell, machine.host, machine.scope, preset, onPresetChange)
            }
        }
    }
}

/** The drawer's doorway: a thin rail to grab between the stage and the open console. */
@Composable
private fun ConsoleHandle(open: Boolean, onToggle: () -> Unit) {
    // The rail is 16 dp wide and darkens while the console is open. Its arrow points toward the
    // stage when open and away from it when closed.
    Box(
        Modifier.width(16.dp).fillMaxHeight()
            .background(if (open) Color(0xFF0B0E14) else Color(0xFF07080B))
            .clickable { onToggle() },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(if (open) "›" else "‹", style = TextStyle(color = Color(0xFF44536A), fontSize = 13.sp, fontFamily = FontFamily.Monospace))
    }
}

/** A shell clock driven by the desktop clock, refreshed once a second. */
@Composable
internal fun rememberDesktopClock(): ShellClock {
    // This DesktopClock is a separate instance from the one the machine builds in
    // rememberDesktopMachine.
    val machineClock = remember { DesktopClock() }
    val clock = remember { DesktopShellClock(machineClock) }
    // LaunchedEffect(Unit) starts this loop once and cancels it when the composable leaves the
    // composition. Because now is set every 1000 ms, the shown time can lag the wall clock by up
    // to a second.
    LaunchedEffect(Unit) {
        while (true) {
            clock.now = LocalDateTime.now()
            delay(1000L)
        }
    }
    return clock
}

/**
 * Marks the system bars as kept space: the exact top and bottom insets of the preset are drawn
 * as shaded bands over the device box.
 */
@Composable
private fun BoxScope.SystemBarGuides(preset: DevicePreset) {
    val tint = Color(0xFF22C8F4).copy(alpha = 0.16f)
    // Band heights come straight from the preset's top and bottom insets in dp; an inset of 0
    // gives a zero-height band, so nothing is shaded on that edge.
    Box(Modifier.align(Alignment.TopCenter).fillMaxWidth().height(preset.insetTopDp.dp).background(tint))
    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(preset.insetBottomDp.dp).background(tint))
}
