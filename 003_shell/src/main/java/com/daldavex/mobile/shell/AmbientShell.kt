/*
 * Draws the phone over a MachineHost. It collects the host's flows for machine, session, boot and
 * shutdown stages, pending permissions, notifications, the bound line and the active call, and
 * lets ShellState choose the surface, overlay and colour scheme. Layers stack in draw order inside
 * one Box: status bar, surface and nav bar, then any overlay, then the permission sheet, then the
 * live call on top. Each boot or restart is kept as a Job, and the boot hold is released only
 * after that Job ends plus a short pause. Power actions mark the state first and only then launch
 * the host work in the composition's scope.
 */
package com.daldavex.mobile.shell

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.LifecycleState
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.SessionState
import com.daldavex.mobile.runtime.device.AmbientNotification
import com.daldavex.mobile.runtime.device.Call
import com.daldavex.mobile.runtime.device.Transport
import com.daldavex.mobile.shell.apps.Action
import com.daldavex.mobile.shell.apps.AppSurface
import com.daldavex.mobile.shell.apps.tap
import com.daldavex.mobile.shell.chrome.PermissionSheet
import com.daldavex.mobile.shell.chrome.RecentsSwitcher
import com.daldavex.mobile.shell.screens.BootScreen
import com.daldavex.mobile.shell.screens.CallSurface
import com.daldavex.mobile.shell.screens.EnrolScreen
import com.daldavex.mobile.shell.screens.HomeScreen
import com.daldavex.mobile.shell.screens.LockScreen
import com.daldavex.mobile.shell.screens.PoweredDownScreen
import com.daldavex.mobile.shell.screens.ShutdownScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** How long a finished boot or shutdown stays on screen, so its last stages can be read. */
private const val STAGES_SHOWN_MS = 700L

/**
 * The app id opened by the home screen's ask action.
 */
private const val NOVA_APP_ID = "com.daldavex.nova"

/**
 * The phone: the surface [state] selects over [host]'s machine, the system bars, the overlays and
 * the live call. [onExit] leaves the phone for its host program.
 */
@Composable
fun AmbientShell(
    host: MachineHost,
    clock: ShellClock,
    onExit: () -> Unit,
    state: ShellState = rememberShellState(),
) {
    // The palette follows the scheme, so toggling the scheme recolours everything below through
    // LocalPalette.
    CompositionLocalProvider(LocalPalette provides if (state.scheme.isDark) DarkPalette else LightPalette) {
        AmbientShellContent(host, clock, onExit, state)
    }
}

/**
 * Holds the shell's wiring: the collected host state, the boot-hold and reconcile effects, the
 * app-opening and power callbacks, and the layered layout.
 */
@Composable
private fun AmbientShellContent(host: MachineHost, clock: ShellClock, onExit: () -> Unit, state: ShellState) {
    val scope = rememberCoroutineScope()
    val machine by host.machine.collectAsState()
    // Rebuilt only when the machine value changes, not on every recomposition.
    val readout = remember(machine) { MachineReadout.from(machine) }
    val session by host.session.collectAsState()
    val stages by host.stages.collectAsState()
    val bootError by host.bootError.collectAsState()
    val shutdownStages by host.shutdownStages.collectAsState()
    val pending by host.permissions.pending.collectAsState()
    val notifications by host.notifications.items.collectAsState()
    val line by host.lineBinding.line.collectAsState()
    val telephony = host.telephony
    // Without telephony, a remembered flow holding null is collected instead. collectAsState is
    // then called either way, and call stays null.
    val call by (telephony?.active ?: remember { MutableStateFlow<Call?>(null) }).collectAsState()

    // The summary document is what the shell shows, so its lifecycle is the one surfaces follow.
    val lifecycle = LifecycleState.entries.firstOrNull { it.wire == readout.lifecycle } ?: LifecycleState.OFFLINE
    // No session reads as signed out.
    val sessionState = session?.state ?: SessionState.SIGNED_OUT

    // The boot whose end releases the hold: the first one here, then each power-on or restart.
    var bootRun by remember { mutableStateOf<Job?>(null) }
    // Runs once when the shell enters composition. The Job is stored so the effect below can wait
    // on it.
    LaunchedEffect(Unit) { bootRun = scope.launch { host.bootIfNeeded() } }
    // Keyed on bootRun, so a new run cancels the wait on the old one. Only the latest run releases
    // the hold, STAGES_SHOWN_MS after it ends.
    LaunchedEffect(bootRun) {
        // bootRun is null until the effect above sets it.
        val run = bootRun ?: return@LaunchedEffect
        run.join()
        delay(STAGES_SHOWN_MS)
        state.releaseBootHold()
    }
    // The hold is a key too, so its release moves the surface on without waiting for a change.
    LaunchedEffect(lifecycle, sessionState, state.bootHold) { state.reconcile(lifecycle, sessionState) }

    // open skips the consent check. It is used after the permission sheet is answered and by the
    // recents switcher.
    val open = OpenApp(state)
    // Consent comes first: the sheet below opens the app once it is answered.
    val openApp: (String) -> Unit = { appId ->
        val app = AppRegistry.byId(appId)
        if (app != null && host.permissions.needsConsent(app)) host.permissions.request(app) else open(appId)
    }
    // The block takes the scope, matching launch's block type, so RebootHost can be passed as it
    // is.
    val restart: (suspend (CoroutineScope) -> Unit) -> Unit = { reboot ->
        // Re-arming the hold first keeps the replayed boot on screen until it has finished.
        state.markPoweringOn()
        bootRun = scope.launch(block = reboot)
    }

    val density = LocalDensity.current
    // The 24dp edge and 56dp travel are converted to pixels for EdgeGestures. The drag start and
    // running total are remembered across recompositions.
    val edgePx = with(density) { 24.dp.toPx() }
    val travelPx = with(density) { 56.dp.toPx() }
    val dragStart = remember { mutableStateOf(Offset.Zero) }
    val dragTotal = remember { mutableStateOf(Offset.Zero) }
    // Only Home and an open app get the bars and edge gestures; Lock keeps just the status bar.
    val chrome = state.surface == Surface.Home || state.surface is Surface.App

    Box(
        Modifier
            .fillMaxSize()
            .background(Ambient.void)
            .then(
                // The edge gestures belong to an unlocked phone only.
                if (chrome) {
                    Modifier.pointerInput(
                        state,
                        EdgeGestures(dragStart, dragTotal, edgePx, travelPx, state),
                    )
                } else Modifier,
            ),
    ) {
        Column(Modifier.fillMaxSize()) {
            // The unread count covers notifications not yet marked read.
            if (chrome || state.surface == Surface.Lock) StatusBar(host, clock, notifications.count { !it.read })
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (val surface = state.surface) {
                    Surface.Boot -> BootScreen(stages, bootError)
                    Surface.Enrol -> EnrolScreen(readout.enumId, onEnrol = host::enrol)
                    // The lock screen falls back to "no line" when no line is bound, and to
                    // "Owner" when there is no session.
                    Surface.Lock -> LockScreen(
                        displayName = session?.displayName ?: "Owner",
                        clockTime = clock.time(),
                        clockDate = clock.date(),
                        machineLine = "${readout.enumId}  ·  ${line ?: "no line"}",
                        onUnlock = host::unlock,
                    )
                    // HomeScreen takes the remaining height, so the dock stays at the bottom.
                    Surface.Home -> Column(Modifier.fillMaxSize()) {
                        HomeScreen(
                            greeting = clock.greeting(session?.displayName),
                            readout = readout,
                            line = line,
                            apps = AppRegistry.launcher,
                            onOpen = openApp,
                            onAskNova = { openApp(NOVA_APP_ID) },
                            modifier = Modifier.weight(1f),
                        )
                        Dock(openApp)
                    }
                    is Surface.App -> AppSurface(
                        host = host,
                        appId = surface.appId,
                        clock = clock,
                        state = state,
                        onBack = GoHome(state),
                        onOpenApp = openApp,
                    )
                    Surface.Shutdown -> {
                        ShutdownScreen(shutdownStages)
                        // Keyed on lifecycle. Once the machine reports OFFLINE, the stages stay up
                        // for STAGES_SHOWN_MS and then the state moves to Down. Leaving this
                        // surface cancels the wait.
                        LaunchedEffect(lifecycle) {
                            if (lifecycle == LifecycleState.OFFLINE) {
                                delay(STAGES_SHOWN_MS)
                                state.markDown()
                            }
                        }
                    }
                    // Powering on re-arms the hold before launching, as restart does, so the new
                    // boot stays on screen until its run ends.
                    Surface.Down -> PoweredDownScreen(
                        onPowerOn = {
                            state.markPoweringOn()
                            bootRun = scope.launch(block = PowerOn(host))
                        },
                        onReturnToHost = onExit,
                    )
                }
            }
            // Back defers to the state's own history; home uses GoHome, as the app surface does.
            if (chrome) NavBar(
                onBack = { state.back() },
                onHome = GoHome(state),
                onRecents = { state.show(Overlay.RECENTS) },
            )
        }

        // Overlays come after the Column in the Box, so they draw over the bars and the surface;
        // null draws nothing.
        when (state.overlay) {
            Overlay.NOTIFICATIONS -> Shade(onDismiss = state::dismissOverlay) {
                Notifications(
                    items = notifications,
                    onOpen = { item -> item.appId?.let(openApp) },
                    onDismiss = { host.notifications.dismiss(it.id) },
                    onClear = host.notifications::clear,
                    onMarkAllRead = host.notifications::markAllRead,
                )
            }
            // Restart and shut down act the same here as in the power overlay. The shutdown Job is
            // not kept as bootRun, because the Shutdown surface watches lifecycle instead.
            Overlay.CONTROL -> Shade(onDismiss = state::dismissOverlay) {
                ControlCentre(
                    host = host,
                    scheme = state.scheme,
                    onToggleScheme = state::toggleScheme,
                    onLock = host::lock,
                    onRestart = { restart(RebootHost(host)) },
                    onShutDown = {
                        state.markPoweringDown()
                        scope.launch(block = ShutDownHost(host))
                    },
                    onPowerMenu = { state.show(Overlay.POWER) },
                )
            }
            // Recents are shown in reverse of their stored order, and ids missing from the
            // registry are dropped. They open through open, so without the consent check. A tap on
            // the switcher's modifier dismisses the overlay.
            Overlay.RECENTS -> RecentsSwitcher(
                recents = state.recents.asReversed().mapNotNull(AppRegistry::byId),
                onOpen = open,
                onClear = state::clearRecents,
                modifier = Modifier.then(tap { state.dismissOverlay() }),
            )
            Overlay.POWER -> Shade(onDismiss = state::dismissOverlay, alignment = Alignment.Center) {
                PowerConfirm(
                    onCancel = state::dismissOverlay,
                    onRestart = { restart(RebootHost(host)) },
                    onShutDown = {
                        state.markPoweringDown()
                        scope.launch(block = ShutDownHost(host))
                    },
                )
            }
            null -> Unit
        }

        // The sheet draws above any overlay. Its answer is recorded with the host before the app
        // opens.
        pending?.let { request ->
            PermissionSheet(request, onDecide = { granted ->
                host.permissions.resolve(request.appId, granted)
                // Either answer opens the app: a refusal only keeps what it asked for out of reach.
                open(request.appId)
            })
        }

        // The call surface appears only for a live call, and only when telephony exists to act on
        // it.
        val live = call?.takeIf { it.isLive }
        if (live != null && telephony != null) {
            // now is refreshed each second while the call is shown. Keying on the call id restarts
            // the loop for a new call.
            var now by remember { mutableStateOf(clock.elapsedMillis()) }
            LaunchedEffect(live.id) {
                while (true) {
                    now = clock.elapsedMillis()
                    delay(1_000)
                }
            }
            val headset = host.bluetooth?.bluetooth?.collectAsState()?.value
            // Each action is launched in the shell's scope. Bluetooth routing is offered only when
            // the radio is on and an audio device is connected. The network line joins whichever
            // of telephony's name and line are present, so both null gives an empty string.
            CallSurface(
                call = live,
                durationMs = live.durationMs(now),
                onAnswer = { scope.launch(block = AnswerCall(host, live)) },
                onHangUp = { scope.launch(block = HangUpCall(host, live)) },
                onMute = { scope.launch(block = SetCallMuted(host, live, it)) },
                onHold = { scope.launch(block = SetCallHeld(host, live, it)) },
                onRoute = { scope.launch(block = SetCallRoute(host, live, it)) },
                onDtmf = { scope.launch(block = SendDtmf(host, live, it)) },
                bluetoothAvailable = headset != null && headset.enabled && headset.connected.any { it.isAudio },
                network = listOfNotNull(telephony.displayName, telephony.line).joinToString("  ·  "),
            )
        }
    }
}

/** Time, unread count, link and battery, inside the top inset. */
@Composable
private fun StatusBar(host: MachineHost, clock: ShellClock, unread: Int) {
    // A missing provider gives null, and its reading is left off the bar.
    val battery = host.battery?.battery?.collectAsState()?.value
    val link = host.connectivity?.connectivity?.collectAsState()?.value
    val style = Ambient.label.copy(color = Ambient.textHi, fontSize = 12.sp)
    // The bar is at least 26dp tall, or as tall as the top inset if that is larger.
    Row(
        Modifier.fillMaxWidth().height(maxOf(LocalSafeInsets.current.top, 26.dp)).padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(clock.time(), style = style)
        // The bell and count appear only when something is unread.
        if (unread > 0) {
            Spacer(Modifier.width(10.dp))
            AmbientGlyph("bell", 12.dp, Ambient.accent2)
            Spacer(Modifier.width(3.dp))
            BasicText("$unread", style = style.copy(color = Ambient.accent2))
        }
        // The weighted spacer pushes the link and battery readings to the right edge.
        Spacer(Modifier.weight(1f))
        if (link != null) {
            BasicText(linkLabel(link.transport, link.bars), style = style)
            Spacer(Modifier.width(10.dp))
        }
        if (battery != null) {
            AmbientGlyph("battery", 14.dp, Ambient.textHi)
            Spacer(Modifier.width(3.dp))
            // An unknown percentage shows "--".
            BasicText(battery.percent?.let { "$it%" } ?: "--", style = style)
        }
    }
}

/**
 * Cellular adds signal bars out of four when they are known: 3 bars reads "Cellular 3/4", and null
 * bars gives just "Cellular".
 */
private fun linkLabel(transport: Transport, bars: Int?): String = when (transport) {
    Transport.NONE -> "No network"
    Transport.WIFI -> "Wi-Fi"
    Transport.CELLULAR -> "Cellular" + (bars?.let { " $it/4" } ?: "")
    Transport.ETHERNET -> "Ethernet"
}

/** Back, home and recents, inside the bottom inset. */
@Composable
private fun NavBar(onBack: () -> Unit, onHome: () -> Unit, onRecents: () -> Unit) {
    // The height is the bottom inset or 40dp, whichever is larger, with the keys spread evenly.
    Row(
        Modifier.fillMaxWidth().height(maxOf(LocalSafeInsets.current.bottom, 40.dp)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NavKey("back", onBack)
        NavKey("home", onHome)
        NavKey("grid", onRecents)
    }
}

@Composable
private fun NavKey(glyph: String, onClick: () -> Unit) {
    // Each key is a fixed 64dp tap target around its glyph.
    Box(Modifier.width(64.dp).then(tap(onClick = onClick)), contentAlignment = Alignment.Center) {
        AmbientGlyph(glyph, 18.dp, Ambient.textMid)
    }
}

/** The dock anchors under the home screen. */
@Composable
private fun Dock(onOpen: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(22.dp)).background(Ambient.dock).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dock's apps come from the registry. A tap goes through onOpen, which in the shell
        // checks consent first.
        AppRegistry.dock.forEach { app ->
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Ambient.raise)
                    .then(tap { onOpen(app.appId) }),
                contentAlignment = Alignment.Center,
            ) { AmbientGlyph(app.icon, 24.dp, Ambient.text) }
        }
    }
}

/** A dimmed layer over the phone holding one panel; a tap outside the panel closes it. */
@Composable
private fun Shade(onDismiss: () -> Unit, alignment: Alignment = Alignment.TopCenter, panel: @Composable () -> Unit) {
    // The whole screen under the panel is dimmed to 72% opacity, and a tap on it dismisses.
    // alignment places the panel, which is centred for the power prompt.
    Box(
        Modifier.fillMaxSize().background(Ambient.void.copy(alpha = 0.72f)).then(tap(onClick = onDismiss)),
        contentAlignment = alignment,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(18.dp)).background(Ambient.ink)
                // Taps on the panel itself stay on it.
                .then(tap { })
                .padding(16.dp),
        ) { panel() }
    }
}

@Composable
private fun Notifications(
    items: List<AmbientNotification>,
    onOpen: (AmbientNotification) -> Unit,
    onDismiss: (AmbientNotification) -> Unit,
    onClear: () -> Unit,
    onMarkAllRead: () -> Unit,
) {
    BasicText("NOTIFICATIONS", style = Ambient.caption)
    Spacer(Modifier.height(10.dp))
    // With nothing to show, it returns before drawing the list and the buttons.
    if (items.isEmpty()) {
        BasicText("Nothing new.", style = Ambient.label)
        return
    }
    // The list takes 64dp per item for up to five items, then scrolls: two items take 128dp, seven
    // take 320dp.
    Column(Modifier.fillMaxWidth().height((items.size.coerceAtMost(5) * 64).dp).verticalScroll(rememberScrollState())) {
        items.forEach { item ->
            Row(Modifier.fillMaxWidth().then(tap { onOpen(item) }), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Read items show their title dimmer than unread ones.
                    BasicText(item.title, style = Ambient.body.copy(color = if (item.read) Ambient.textMid else Ambient.textHi, fontSize = 15.sp), maxLines = 1)
                    BasicText(item.body, style = Ambient.label, maxLines = 1)
                }
                // The trash target has its own tap, which dismisses the item instead of opening
                // it.
                Box(Modifier.size(36.dp).then(tap { onDismiss(item) }), contentAlignment = Alignment.Center) {
                    AmbientGlyph("trash", 15.dp, Ambient.textLo)
                }
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Action("Mark all read", Modifier.weight(1f), glyph = "check", onClick = onMarkAllRead)
        Action("Clear", Modifier.weight(1f), glyph = "trash", tint = Ambient.textLo, onClick = onClear)
    }
}

@Composable
private fun ControlCentre(
    host: MachineHost,
    scheme: AmbientScheme,
    onToggleScheme: () -> Unit,
    onLock: () -> Unit,
    onRestart: () -> Unit,
    onShutDown: () -> Unit,
    onPowerMenu: () -> Unit,
) {
    val battery = host.battery?.battery?.collectAsState()?.value
    val link = host.connectivity?.connectivity?.collectAsState()?.value
    val bluetooth = host.bluetooth?.bluetooth?.collectAsState()?.value
    BasicText("CONTROL", style = Ambient.caption)
    Spacer(Modifier.height(10.dp))
    // The charging state is shown as its enum name in lower case, with underscores as spaces. No
    // battery provider reads "no battery".
    Reading("Battery", battery?.let { b -> (b.percent?.let { "$it%" } ?: "unknown") + " · " + b.charging.name.lowercase().replace('_', ' ') } ?: "no battery")
    // The link's label and a metered flag are appended when present.
    Reading("Network", link?.let { l -> linkLabel(l.transport, l.bars) + (l.label?.let { " · $it" } ?: "") + if (l.metered) " · metered" else "" } ?: "no link")
    // Shows "off" when disabled. Otherwise it lists the connected devices' names joined by commas,
    // or "on · nothing connected" if there are none.
    Reading("Bluetooth", bluetooth?.let { b -> if (!b.enabled) "off" else b.connected.joinToString { it.name }.ifEmpty { "on · nothing connected" } } ?: "no radio")
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button carries the label of scheme.other, not of the current scheme.
        Action(scheme.other.label, Modifier.weight(1f), glyph = "about", onClick = onToggleScheme)
        Action("Lock", Modifier.weight(1f), glyph = "lock", onClick = onLock)
    }
    Spacer(Modifier.height(10.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Action("Restart", Modifier.weight(1f), glyph = "restart", onClick = onRestart)
        Action("Shut down", Modifier.weight(1f), glyph = "power", tint = Ambient.bad, onClick = onShutDown)
    }
    Spacer(Modifier.height(10.dp))
    // Opens the power overlay, which asks for confirmation before acting.
    BasicText(
        "Power options…",
        style = Ambient.label.copy(color = Ambient.accent2),
        modifier = Modifier.then(tap(onClick = onPowerMenu)),
    )
}

@Composable
private fun Reading(label: String, value: String) {
    // The label sits on the left and the value on the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        BasicText(label, style = Ambient.label)
        BasicText(value, style = Ambient.readout, maxLines = 1)
    }
}

/**
 * Restart and shut down reuse the same handlers the control centre gets, and cancel only
 * dismisses.
 */
@Composable
private fun PowerConfirm(onCancel: () -> Unit, onRestart: () -> Unit, onShutDown: () -> Unit) {
    AmbientGlyph("power", 24.dp, Ambient.bad)
    Spacer(Modifier.height(12.dp))
    BasicText("Shut this machine down?", style = Ambient.title.copy(fontSize = 18.sp))
    Spacer(Modifier.height(6.dp))
    BasicText(
        "The session locks and every provider detaches. The handset stays on.",
        style = Ambient.label.copy(fontSize = 13.sp),
    )
    Spacer(Modifier.height(16.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Action("Restart", Modifier.weight(1f), glyph = "restart", onClick = onRestart)
        Action("Shut down", Modifier.weight(1f), glyph = "power", tint = Ambient.bad, onClick = onShutDown)
    }
    Spacer(Modifier.height(10.dp))
    Action("Cancel", Modifier.fillMaxWidth(), tint = Ambient.textLo, onClick = onCancel)
}
