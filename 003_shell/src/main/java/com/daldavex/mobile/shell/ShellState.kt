package com.daldavex.mobile.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.daldavex.mobile.runtime.LifecycleState
import com.daldavex.mobile.runtime.SessionState

/**
 * Shell-owned UI state: which surface is showing, recents, the open
 * overlay, and the palette scheme.
 *
 * Start posture is [Surface.Boot]: the phone powers on showing the power
 * animation, never a half-built desktop. [Surface.Down] and
 * [Surface.Shutdown] are entered only from an explicit power-down —
 * [reconcile] never decides them.
 */
class ShellState {
    var surface: Surface by mutableStateOf(Surface.Boot)
        private set

    var overlay: Overlay? by mutableStateOf(null)
        private set

    /**
     * True from the moment the shell comes up until the power-on animation
     * completes (see [releaseBootHold]). While it holds, reconcile leaves the
     * Boot surface untouched and only an explicit power-down bypasses it — so
     * a fast connect at launch cannot reveal a half-built desktop under the
     * animation.
     */
    var bootHold: Boolean by mutableStateOf(true)
        private set

    var scheme: AmbientScheme by mutableStateOf(AmbientScheme.DARK)

    /** App ids, most recent last. */
    var recents: List<String> by mutableStateOf(emptyList())
        private set

    /**
     * Reconcile the surface against connectivity and session, preserving an
     * app surface. [Surface.Shutdown] is sticky, and [Surface.Down] stays
     * while the link stays down.
     */
    fun reconcile(lifecycle: LifecycleState, session: SessionState) {
        surface =
            when {
                // The power-on animation owns the startup sequence.
                bootHold && surface == Surface.Boot -> Surface.Boot
                // Powering off stays in view, so the resulting link-loss does
                // not land on Boot.
                surface == Surface.Shutdown -> Surface.Shutdown
                // Link lost outside Down: back to Boot; Down stays while the
                // link is down.
                lifecycle != LifecycleState.ONLINE && surface != Surface.Down -> Surface.Boot
                // Reached only while already on Down, since the branch above sends every other
                // surface to Boot.
                lifecycle != LifecycleState.ONLINE -> Surface.Down
                session == SessionState.SIGNED_OUT -> Surface.Enrol
                session == SessionState.LOCKED -> Surface.Lock
                // Boot / Enrol / Lock give way to the desktop on ONLINE.
                surface is Surface.Boot || surface is Surface.Lock || surface is Surface.Enrol -> Surface.Home
                else -> surface
            }
        // An overlay never outlives an active session, so signing out or locking closes it
        // whatever surface results.
        if (session != SessionState.ACTIVE) overlay = null
    }

    fun open(appId: String) {
        overlay = null
        surface = Surface.App(appId)
        // Removing before appending keeps each id once and moves a reopened app to the end;
        // opening "b" with [a, b, c] gives [a, c, b].
        recents = recents - appId + appId
    }

    fun goHome() {
        overlay = null
        surface = Surface.Home
    }

    fun show(which: Overlay) {
        // Showing the open overlay again closes it, so one call acts as a toggle.
        overlay = if (overlay == which) null else which
    }

    fun dismissOverlay() {
        overlay = null
    }

    /** Hardware-back policy: overlay → dismissed; app → home; otherwise no-op. */
    fun back(): Boolean = when {
        overlay != null -> {
            overlay = null
            true
        }
        surface is Surface.App -> {
            surface = Surface.Home
            true
        }
        else -> false
    }

    fun toggleScheme() {
        scheme = scheme.other
    }

    fun clearRecents() {
        recents = emptyList()
    }

    /** Confirmed power-down. Clears the overlay and enters [Surface.Shutdown]. */
    fun markPoweringDown() {
        overlay = null
        // Once set, reconcile keeps Shutdown in every state; only markDown, markPoweringOn, open
        // or goHome leave it.
        surface = Surface.Shutdown
    }

    /** The power-off animation finished; park on Down until the link returns. */
    fun markDown() {
        overlay = null
        surface = Surface.Down
    }

    /**
     * A new node is powering on. Re-arms the boot hold and re-enters
     * [Surface.Boot], so a power-on from [Surface.Down] replays the boot
     * animation instead of snapping straight onto the enrolment screen.
     */
    fun markPoweringOn() {
        overlay = null
        // Re-arming before the surface change means a reconcile that runs next keeps Boot instead
        // of jumping on to Enrol or Home.
        bootHold = true
        surface = Surface.Boot
    }

    /** The power-on animation completed: the real session may now show. */
    fun releaseBootHold() {
        // Only clears the flag; the surface stays on Boot until the next reconcile moves it.
        bootHold = false
    }
}
