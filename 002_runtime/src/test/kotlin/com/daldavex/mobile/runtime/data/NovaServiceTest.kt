/*
 * Tests Nova's replies and actions through a HostRig. Calls and texts need Nova's permission
 * grant, opening an app checks the registry, and machine questions are answered from the booted
 * machine. Any other request is routed by whether the peer's assistant status endpoint answers.
 * Each rig gets the peer URL it is given, or the closed loopback default.
 */
package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.HostRig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NovaServiceTest {
    @TempDir lateinit var dir: Path
    private val rigs = mutableListOf<HostRig>()
    /**
     * HostRig's peer parameter does not accept null, so the branch chooses between leaving it out
     * and passing the URL.
     */
    private fun rig(peer: String? = null) =
        (if (peer == null) HostRig(dir) else HostRig(dir, peer)).also { rigs += it }

    @AfterEach fun close() = rigs.forEach { it.close() }

    /** The owner answers Nova's permission sheet with "allow". */
    private fun HostRig.grantNova() {
        // Both the calling and the texting tests succeed after this one grant, so the sheet covers
        // phone and messages together.
        val nova = AppRegistry.byId("com.daldavex.nova")!!
        permissions.request(nova)
        permissions.resolve(nova.appId, granted = true)
    }

    @Test fun `calling is refused without the phone grant and placed with it`() = runBlocking {
        val r = rig()
        assertTrue("permission to use the telephone" in r.host.nova.ask("call Robert").text)
        // The refused request places no call on the simulated telephony.
        assertTrue(r.devices.simulatedTelephony.calls.value.isEmpty())
        r.grantNova()
        // Capitalisation and a trailing full stop do not change how the request is parsed.
        val turn = r.host.nova.ask("Call Robert.")
        assertEquals(NovaAction.PlacedCall("+1 (918) 555-0142", "Robert Williams"), turn.action)
        assertEquals("Robert Williams", r.devices.simulatedTelephony.calls.value.single().displayName)
    }

    @Test fun `texting is refused without the messages grant and sent with it`() = runBlocking {
        val r = rig()
        assertTrue("permission to send messages" in r.host.nova.ask("text amanda that I am late").text)
        r.grantNova()
        val turn = r.host.nova.ask("text amanda that I am late")
        // The words after "that" become the message body.
        assertEquals(NovaAction.SentMessage("+1 (415) 555-0199", "Amanda Reyes", "I am late"), turn.action)
        assertEquals("I am late", r.devices.messaging.messages.value.single().body)
    }

    @Test fun `opening an app answers built, unbuilt and unknown apps`() = runBlocking {
        val nova = rig().host.nova
        assertEquals(NovaAction.OpenApplication("com.daldavex.files", "Files"), nova.ask("open files").action)
        // A known but unbuilt app is answered in text; an unknown name yields no action at all.
        assertTrue("not built yet" in nova.ask("launch wallet").text)
        assertEquals(NovaAction.None, nova.ask("open teleporter").action)
    }

    @Test fun `battery, machine and network are reported from the booted machine`() = runBlocking {
        val r = rig()
        r.host.boot()
        val nova = r.host.nova
        assertEquals("Battery is 78%, discharging.", nova.ask("how is my battery?").text)
        val machine = nova.ask("who am i").text
        assertTrue(r.controller.identity().enumId in machine && "generation 1" in machine && "ONLINE" in machine)
        // No peer listens on the default endpoint, so the network is reported UNAVAILABLE.
        assertTrue(nova.ask("am i online").text.startsWith("Ambient Network is UNAVAILABLE."))
        // Every turn in this test was answered locally from the machine.
        assertTrue(nova.turns.value.none { it.source != NovaSource.MACHINE })
    }

    @Test fun `anything else says whether the Ambient Network can be reached`() = runBlocking {
        assertEquals(NovaSource.UNAVAILABLE, rig().host.nova.ask("write me a poem").source)
        // The server answers only the status path, with an empty object whose two bytes match the
        // declared length; reaching it is enough for Nova to report the network as its source.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/assistant/status") { ex ->
            ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        try {
            // A second rig over the same directory, this time pointed at the live server.
            val reachable = rig("http://127.0.0.1:${server.address.port}").host.nova.ask("write me a poem")
            assertEquals(NovaSource.AMBIENT_NETWORK, reachable.source)
        } finally {
            server.stop(0)
        }
    }
}
