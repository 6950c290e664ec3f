/*
 * Runs the whole shell against a real desktop-built host in a temporary folder and drives it
 * through the Compose UI test API. A fixed clock makes the time, date and greeting text
 * predictable, so the test can wait for exact strings. The single test walks from first boot
 * through enrolment, reaches home, opens Contacts, accepts its consent sheet and then checks that
 * the grant was recorded. The host and its coroutine scope are torn down in a finally block, so
 * background work stops even when the test fails.
 */
package com.daldavex.mobile.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.DesktopClock
import com.daldavex.mobile.runtime.DesktopIdGenerator
import com.daldavex.mobile.runtime.DesktopNetworkProbe
import com.daldavex.mobile.runtime.DesktopStateStorage
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.SessionAuthority
import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.DesktopFilesProvider
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.desktopRegistry
import com.daldavex.mobile.runtime.device.DeviceRegistry
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.device.RingSettings
import com.daldavex.mobile.runtime.device.SilentRinger
import com.daldavex.mobile.runtime.line.LineBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AmbientShellTest {
    @TempDir
    lateinit var root: Path

    /**
     * Only elapsedMillis reads a real clock, from the monotonic nanosecond timer divided into
     * milliseconds; the other answers are constants, so "Hello, Ada" can only appear once the
     * enrolled name reaches the greeting.
     */
    private val clock = object : ShellClock {
        override fun time() = "09:41"
        override fun date() = "Monday, 1 June"
        override fun elapsedMillis() = System.nanoTime() / 1_000_000
        override fun isoDate() = "2026-06-01"
        override fun greeting(name: String?) = "Hello, $name"
    }

    /** The host as the desktop program builds it, on a fresh folder and without devices. */
    private fun host(scope: CoroutineScope): MachineHost {
        // Every store shares this storage on the TempDir root, so each test run starts as a new
        // machine and shows the enrolment screen.
        val storage = DesktopStateStorage(root)
        val machineClock = DesktopClock()
        val ids = DesktopIdGenerator()
        val federation = Federation(DesktopNetworkProbe())
        val permissions = PermissionRegistry(storage, machineClock)
        val contacts = ContactStore(storage, machineClock, ids)
        val controller = MachineController(storage, desktopRegistry(storage.storageRoot), federation, machineClock, ids)
        return MachineHost(
            controller, SessionAuthority(storage, machineClock), DeviceRegistry(),
            NotificationService(storage, machineClock, ids), contacts, CalendarStore(storage, machineClock, ids),
            DesktopFilesProvider(storage.storageRoot),
            NovaService(contacts, null, null, null, DesktopNetworkProbe(), federation, { controller.state() },
                permissions, machineClock, ids),
            permissions, LineBinding(storage), RingSettings(storage), SilentRinger(), null, null, scope,
        )
    }

    @Test
    fun `boots, enrols, reaches home and opens Contacts through its consent sheet`() {
        // With a SupervisorJob, a failing child job does not cancel the rest of the host's
        // background work during the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val host = host(scope)
        try {
            runComposeUiTest {
                setContent { AmbientShell(host, clock, onExit = {}) }
                // Waits up to 20 seconds for any node whose text contains the string, which covers
                // boot and screen changes that happen off the UI thread.
                fun waitFor(text: String) =
                    waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

                waitFor("THIS MACHINE IS NEW")
                // This assumes the enrolment screen has exactly one editable text field, because
                // onNode fails when several nodes match.
                onNode(hasSetTextAction()).performTextInput("Ada")
                "2468".forEach { onNode(hasText(it.toString()) and hasClickAction()).performClick() }
                // The confirm key is the pad's last key without a label.
                val unlabelled = SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
                onAllNodes(hasClickAction() and unlabelled).onLast().performClick()

                waitFor("Hello, Ada")
                onNode(hasText("Contacts") and hasClickAction()).performScrollTo().performClick()
                waitFor("Contacts would like access to:")
                onNode(hasText("Allow") and hasClickAction()).performClick()
                waitFor("No contacts")
            }
            // Checked after the UI block, so it confirms that tapping Allow updated the permission
            // registry and not only the screen.
            assertTrue(host.permissions.isGranted("com.daldavex.contacts", AmbientPermission.CONTACTS))
        } finally {
            // Stops federation refresh before the scope is cancelled, so no refresh keeps running
            // after the test.
            host.stopFederationRefresh()
            scope.cancel()
        }
    }
}
