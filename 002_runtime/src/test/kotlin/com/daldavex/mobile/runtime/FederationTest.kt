/*
 * Checks Federation's two probes against an in-process HTTP server that stands in for a desktop
 * peer. Each test sets [hello] before probing, so the server's /api/hello reply decides whether
 * the handshake is recognised. One base URL serves both the Ambient Network probe and the Action
 * Bus probe, unless a test points the bus elsewhere. The server starts when the test instance is
 * built and stops after each test, so every test gets its own port.
 */
package com.daldavex.mobile.runtime

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FederationTest {
    @Volatile private var hello = ""

    // Plays a desktop peer: /api/hello answers with [hello], /v1/health as the Action Bus; anything else is 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = when (ex.requestURI.path) {
                "/api/hello" -> 200 to hello
                "/v1/health" -> 200 to """{"service":"evm-action-bus","enum_id":"bus-7"}"""
                else -> 404 to "not here"
            }
            val bytes = body.encodeToByteArray()
            // The content length is the byte count of the UTF-8 encoding, not the string length.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest fun stop() = server.stop(0)

    @Test
    fun `a peer with the handshake is connected on both probes`() = runBlocking {
        hello = """{"api":"AmbientMachineApi","machine":"desk-1"}"""
        val federation = Federation(DesktopNetworkProbe(), base, base)
        val peer = federation.probeAmbientNetwork()
        // A Triple checks the flag, state and peer name in one assertion, so a failure shows all
        // three.
        assertEquals(Triple(true, Federation.CONNECTED, "desk-1"), Triple(peer.connected, peer.state, peer.peer))
        assertNotNull(peer.latencyMs)
        val bus = federation.probeActionBus(Federation.BUS_BOOT_TIMEOUT)
        assertEquals(Triple(true, Federation.CONNECTED, "bus-7"), Triple(bus.connected, bus.state, bus.peer))
    }

    @Test
    fun `a server without the handshake is only discovered`() = runBlocking {
        hello = "<html>some other server</html>"
        // The handler is mounted at "/", so the bus probe's request under /elsewhere falls to the
        // 404 branch while the network probe still reaches /api/hello.
        val federation = Federation(DesktopNetworkProbe(), base, "$base/elsewhere")
        val peer = federation.probeAmbientNetwork()
        assertEquals(Federation.DISCOVERED, peer.state)
        assertFalse(peer.connected)
        assertNull(peer.peer)
        // A 404 is no handshake either.
        val bus = federation.probeActionBus()
        assertEquals(Federation.DISCOVERED, bus.state)
        assertTrue(bus.detail.startsWith("HTTP 404"))
    }

    @Test
    fun `a peer nobody answers for is unavailable`() = runBlocking {
        // Stopping the server first leaves the port closed, so both probes see a refused
        // connection rather than a reply.
        server.stop(0)
        val federation = Federation(DesktopNetworkProbe(), base, base)
        for (status in listOf(federation.probeAmbientNetwork(), federation.probeActionBus())) {
            assertEquals("UNAVAILABLE", status.state)
            assertFalse(status.connected)
            assertNull(status.latencyMs)
        }
    }
}
