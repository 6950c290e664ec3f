/*
 * Tests MachineHost end to end over a real on-disk state directory: boot and shutdown stages, the
 * saved machine.json, session enrolment and unlocking, and permission decisions. HostRig builds
 * the whole object graph, and its peer URL defaults to a closed loopback port so federation probes
 * fail at once. Tests create rigs through rig(), which records each one so the AfterEach hook can
 * cancel its coroutine scope. Two rigs built over the same temp directory model a process restart,
 * because the second reads what the first wrote.
 */
package com.daldavex.mobile.runtime

import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.DesktopFilesProvider
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.device.DesktopDevices
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.device.RingSettings
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineBinding
import com.daldavex.mobile.runtime.rtc.BrowserRtcProvider
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A loopback base URL on a port nobody listens on, so probes are refused at once. */
internal fun deadEndpoint(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

/** The machine wired as the desktop program's rememberDesktopMachine wires it, rooted at [dir]. */
internal class HostRig(dir: Path, peer: String = deadEndpoint()) : AutoCloseable {
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; close() cancels this
     * scope and with it every coroutine the devices, RTC provider and host launched on it.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val storage = DesktopStateStorage(dir)
    val clock = DesktopClock()
    val ids = DesktopIdGenerator()
    val notifications = NotificationService(storage, clock, ids)
    val lineClient = AmbientLineClient(DesktopNetworkProbe(), peer)
    val lineBinding = LineBinding(storage)
    val ringSettings = RingSettings(storage)
    /**
     * The first lambda reads [host], which is declared below and not yet assigned while this line
     * runs, so it works only if DesktopDevices defers calling it until after construction.
     */
    val devices: DesktopDevices = DesktopDevices(clock, ids, scope, notifications,
        BrowserRtcProvider(scope, recordingsDir = File(storage.storageRoot, "recordings")), lineClient,
        { host.controller.identity().enumId }, { lineBinding.line.value }, ringSettings)
    val permissions = PermissionRegistry(storage, clock)
    /**
     * Both the network probe and the bus probe use the same peer URL.
     */
    val federation = Federation(DesktopNetworkProbe(), peer, peer)
    /**
     * Seeding happens only when the store is empty (the data-store reload test still finds three
     * contacts), so a second rig over the same directory keeps the first rig's contacts.
     */
    val contacts = ContactStore(storage, clock, ids).also { it.seedIfEmpty() }
    val controller = MachineController(storage, desktopRegistry(storage.storageRoot), federation, clock, ids,
        devices.registry)
    val host: MachineHost = MachineHost(controller, SessionAuthority(storage, clock), devices.registry, notifications, contacts,
        CalendarStore(storage, clock, ids), DesktopFilesProvider(storage.storageRoot),
        NovaService(contacts, devices.telephony, devices.messaging, devices.battery, DesktopNetworkProbe(), federation,
            { controller.state() }, permissions, clock, ids),
        permissions, lineBinding, ringSettings, devices.ringer, null, lineClient, scope)

    /** machine.json as it lies on disk. */
    fun machineFile(): JsonObject = CanonicalJson.parse(storage.read(MachineController.MACHINE_FILE)!!)

    /**
     * Cancels only the scope; the files stay on disk for a later rig or for the TempDir cleanup.
     */
    override fun close() = scope.cancel()
}

/**
 * Returns the string content of a top-level value, or null when the key is missing; jsonPrimitive
 * throws if the value is an object or array.
 */
private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content

class MachineHostTest {
    @TempDir lateinit var dir: Path
    /**
     * Keeps every rig made in a test so close() reaches all of them, including the first of a
     * restart pair.
     */
    private val rigs = mutableListOf<HostRig>()
    private fun rig() = HostRig(dir).also { rigs += it }

    @AfterEach fun close() = rigs.forEach { it.close() }

    /**
     * Enrolment leaves the session ACTIVE (see the enrolment test), so the LOCKED check after boot
     * shows that boot locks it.
     */
    @Test fun `boot runs every stage, writes an ONLINE machine json and locks an active session`() = runBlocking {
        val h = rig().host
        assertTrue(h.enrol("silo-1", "Ada", "2468"))
        h.boot()
        assertNull(h.bootError.value)
        assertEquals(AMBIENT_MOBILE_BOOT_SEQUENCE, h.stages.value.map { it.name })
        // No peer listens, so the federation stages come up degraded and boot still completes.
        assertEquals("UNAVAILABLE", h.stages.value.first { it.name == "eBUS" }.state)
        val doc = rigs[0].machineFile()
        assertEquals("ONLINE", doc.s("lifecycle_state"))
        // A fresh directory boots as generation 1; the reboot test expects 2 after one more
        // power-on.
        assertEquals("1", doc.s("generation"))
        // The host's published machine must equal the document on disk, not just resemble it.
        assertEquals(doc, h.machine.value)
        assertEquals(SessionState.LOCKED, h.session.value?.state)
    }

    @Test fun `shutdown takes the machine offline and reboot brings the next generation online`() = runBlocking {
        val r = rig()
        r.host.boot()
        r.host.shutdown()
        assertEquals(LifecycleState.OFFLINE, r.host.lifecycle)
        assertEquals("Ambient OS Mobile", r.host.shutdownStages.value.first().name)
        assertEquals("Ambient Firmware", r.host.shutdownStages.value.last().name)
        assertEquals("OFFLINE", r.machineFile().s("health"))
        r.host.reboot()
        assertEquals(LifecycleState.ONLINE, r.host.lifecycle)
        assertEquals("2", r.machineFile().s("generation"))
    }

    @Test fun `a boot cut short is recovered before the next power-on`() = runBlocking {
        val first = rig()
        first.host.boot()
        // Process death mid-boot leaves BOOTING on disk.
        first.storage.write(MachineController.MACHINE_FILE, CanonicalJson.stringify(JsonObject(
            first.machineFile() + ("lifecycle_state" to JsonPrimitive("BOOTING")))))
        // Closing cancels the first rig's scope but leaves its files, so the second rig finds the
        // BOOTING document and must recover it.
        first.close()
        val second = rig()
        second.host.boot()
        assertNull(second.host.bootError.value)
        val doc = second.machineFile()
        assertEquals("ONLINE", doc.s("lifecycle_state"))
        // The recovery is found by searching the serialized events array for the event name, not
        // by its position.
        assertTrue(doc["events"].toString().contains("INTERRUPTED_TRANSITION_RECOVERED"))
    }

    @Test fun `enrol, lock, unlock with the right passcode only, and sign out`() {
        val r = rig()
        val h = r.host
        // The two-digit passcode is refused, so nothing is enrolled until the four-digit one.
        assertFalse(h.enrol("silo-1", "Ada", "12"))
        assertTrue(h.enrol("silo-1", "Ada", "2468"))
        // The passcode is kept as a slow derivation over a random salt, not as the quick hash.
        val kept = CanonicalJson.parse(r.storage.read(SessionAuthority.PASSCODE_FILE)!!)
        assertNotEquals(weakHash(kept.s("salt") + "2468"), kept.s("hash"))
        assertEquals(SessionState.ACTIVE, h.session.value?.state)
        h.lock()
        assertEquals(SessionState.LOCKED, h.session.value?.state)
        assertFalse(h.unlock("1357"))
        // After a wrong passcode, the authority's own state stays LOCKED as well as the published
        // session.
        assertEquals(SessionState.LOCKED, h.sessions.state())
        assertTrue(h.unlock("2468"))
        assertEquals(SessionState.ACTIVE, h.sessions.state())
        // A passcode file written with the quick hash still unlocks with its own passcode.
        r.storage.write(SessionAuthority.PASSCODE_FILE, """{"salt":"s","hash":"${weakHash("s1357")}"}""")
        assertTrue(h.unlock("1357"))
        h.signOut()
        // Signing out clears the published session to null while the authority itself reports
        // SIGNED_OUT.
        assertNull(h.session.value)
        assertEquals(SessionState.SIGNED_OUT, h.sessions.state())
    }

    @Test fun `a permission decision survives a new registry and revoke denies it`() {
        val r = rig()
        val files = AppRegistry.byId("com.daldavex.files")!!
        r.permissions.request(files)
        // The pending prompt lists only the permission the files app asks for.
        assertEquals(listOf(AmbientPermission.FILES), r.permissions.pending.value?.permissions)
        r.permissions.resolve(files.appId, granted = true)
        assertNull(r.permissions.pending.value)
        // A new PermissionRegistry over the same storage shows the grant was written to disk, not
        // just held in memory.
        assertEquals(GrantState.GRANTED, PermissionRegistry(r.storage, r.clock).state(files.appId, AmbientPermission.FILES))
        r.permissions.revoke(files.appId, AmbientPermission.FILES)
        // Reading the revoke back from storage shows it is saved as DENIED rather than reset to
        // undecided.
        val reread = PermissionRegistry(r.storage, r.clock)
        assertEquals(GrantState.DENIED, reread.state(files.appId, AmbientPermission.FILES))
        // A decided permission is not asked about again.
        reread.request(files)
        assertNull(reread.pending.value)
    }
}
