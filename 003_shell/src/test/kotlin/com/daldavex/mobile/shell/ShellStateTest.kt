/*
 * Drives ShellState through reconcile, open, show, back and the power-down calls, and checks which
 * surface and overlay result. Together the tests fix the order of precedence: the boot hold, then
 * power-down, then link loss, then the session state, with an open app kept while the session
 * stays active.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.LifecycleState.OFFLINE
import com.daldavex.mobile.runtime.LifecycleState.ONLINE
import com.daldavex.mobile.runtime.SessionState.ACTIVE
import com.daldavex.mobile.runtime.SessionState.LOCKED
import com.daldavex.mobile.runtime.SessionState.SIGNED_OUT
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ShellStateTest {
    /**
     * Most tests start past the boot hold, because before it is released reconcile keeps the Boot
     * surface whatever the session says.
     */
    private fun released() = ShellState().apply { releaseBootHold() }

    @Test
    fun `the boot hold keeps Boot until released, then the session decides`() {
        val s = ShellState()
        s.reconcile(ONLINE, ACTIVE)
        assertEquals(Surface.Boot, s.surface)
        s.releaseBootHold()
        s.reconcile(ONLINE, SIGNED_OUT)
        assertEquals(Surface.Enrol, s.surface)
        s.reconcile(ONLINE, LOCKED)
        assertEquals(Surface.Lock, s.surface)
        s.reconcile(ONLINE, ACTIVE)
        assertEquals(Surface.Home, s.surface)
    }

    @Test
    fun `an open app survives reconcile and a lost link falls back to Boot`() {
        // Here a lost link outranks the open app: reconcile with OFFLINE goes back to Boot even
        // though the session is still ACTIVE.
        val s = released()
        s.open("a")
        s.reconcile(ONLINE, ACTIVE)
        assertEquals(Surface.App("a"), s.surface)
        s.reconcile(OFFLINE, ACTIVE)
        assertEquals(Surface.Boot, s.surface)
    }

    @Test
    fun `shutdown is sticky and Down stays while the link is down`() {
        val s = released()
        s.show(Overlay.POWER)
        // Powering down clears the open power overlay, and afterwards an OFFLINE link shows
        // Shutdown instead of falling back to Boot.
        s.markPoweringDown()
        assertNull(s.overlay)
        s.reconcile(OFFLINE, LOCKED)
        assertEquals(Surface.Shutdown, s.surface)
        s.markDown()
        s.reconcile(OFFLINE, LOCKED)
        assertEquals(Surface.Down, s.surface)
    }

    @Test
    fun `locking closes an overlay`() {
        val s = released()
        s.reconcile(ONLINE, ACTIVE)
        s.show(Overlay.CONTROL)
        s.reconcile(ONLINE, LOCKED)
        assertNull(s.overlay)
    }

    @Test
    fun `show toggles and back closes the overlay, then the app, then nothing`() {
        // Showing the same overlay twice closes it, and back first closes an overlay, then the
        // app, then returns false when only Home is left.
        val s = released()
        s.open("a")
        s.show(Overlay.NOTIFICATIONS)
        s.show(Overlay.NOTIFICATIONS)
        assertNull(s.overlay)
        s.show(Overlay.RECENTS)
        assertTrue(s.back())
        assertEquals(Surface.App("a"), s.surface)
        assertTrue(s.back())
        assertEquals(Surface.Home, s.surface)
        assertFalse(s.back())
    }

    @Test
    fun `recents keep each app once, the most recent last`() {
        val s = released()
        // Reopening b moves it to the end instead of adding a second entry, giving a, c, b.
        listOf("a", "b", "c", "b").forEach(s::open)
        assertEquals(listOf("a", "c", "b"), s.recents)
    }
}
