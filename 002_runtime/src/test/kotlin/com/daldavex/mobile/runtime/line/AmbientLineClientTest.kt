/*
 * Tests the line service client against a loopback HTTP server on a port the system picks. Each
 * test fills replies with the JSON body for an endpoint, calls the client, and checks the Ok or No
 * value it gets back. Where encoding matters, it also checks the raw query recorded in asked. An
 * endpoint with no reply answers 404 with an HTML page, which is how a garbled response is
 * produced. JUnit builds a fresh instance for each test, so each test starts its own server with
 * empty maps.
 */
package com.daldavex.mobile.runtime.line

import com.daldavex.mobile.runtime.DesktopNetworkProbe
import com.daldavex.mobile.runtime.line.AmbientLineClient.Answer.No
import com.daldavex.mobile.runtime.line.AmbientLineClient.Answer.Ok
import com.daldavex.mobile.runtime.rtc.RtcTicket
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class AmbientLineClientTest {
    /** What the service answers per endpoint, and the raw query each endpoint was last asked with. */
    private val replies = ConcurrentHashMap<String, String>()
    private val asked = ConcurrentHashMap<String, String>()

    // Plays the line service under /line; an endpoint without a reply is a 404 page.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/line/") { ex ->
            val path = ex.requestURI.path.removePrefix("/line")
            // The query is kept raw, still percent-encoded, so a test can check how the client
            // encodes it. A request without a query records an empty string.
            asked[path] = ex.requestURI.rawQuery.orEmpty()
            val body = replies[path]
            val bytes = (body ?: "<html>not found</html>").encodeToByteArray()
            ex.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = AmbientLineClient(DesktopNetworkProbe(), "http://127.0.0.1:${server.address.port}/line")

    @AfterTest fun stop() = server.stop(0)

    @Test
    fun `the service's answers are read into values`() = runBlocking {
        replies["/calls"] = """{"ok":true,"room":"r1","waiting":true,"call":{"from":"+15550100","since":1700000000.5,"participants":2}}"""
        replies["/rtc"] = """{"ok":true,"url":"wss://media","room":"r1","token":"t0k"}"""
        replies["/claim"] = """{"ok":true,"already":true}"""
        replies["/dial"] = """{"ok":true}"""
        replies["/hangup"] = """{"ok":true}"""
        replies["/health"] = """{"lines":["+15550100","","+15550101"]}"""

        assertEquals(Ok(AmbientLineClient.Arrival("r1", "+15550100", 1700000000.5, 2)), client.waiting(LINE, "m 1"))
        // The plus sign and the space in the machine id arrive as %2B and %20.
        assertEquals("line=%2B15550100&enumId=m%201", asked["/calls"])
        // The identity falls back to the machine, the lifetime to an hour.
        assertEquals(Ok(RtcTicket("r1", "wss://media", "m 1", "t0k", 3600)), client.ticket(LINE, "m 1"))
        // A claim that the service reports as already made comes back as Ok(false).
        assertEquals(Ok(false), client.claim(LINE, "m1", "12 34"))
        // The dial reply carries no number, yet the client answers with the number it was asked to
        // dial.
        assertEquals(Ok("+15550111"), client.dial(LINE, "m1", "+15550111"))
        assertEquals(Ok(true), client.hangup(LINE, "m1"))
        // The blank entry in the reply's list is dropped.
        assertEquals(Ok(listOf("+15550100", "+15550101")), client.lines())
    }

    @Test
    fun `the client refuses what the service refuses or garbles, and a service it cannot reach`() = runBlocking {
        replies["/claim"] = """{"ok":false,"error":"bad_claim_code","detail":"try again"}"""
        replies["/rtc"] = """{"ok":true,"url":"wss://media"}"""
        replies["/health"] = """{"lines":"+15550100"}"""

        assertEquals(No("bad_claim_code", "try again"), client.claim(LINE, "m1", "0000"))
        assertEquals(No("no_token"), client.ticket(LINE, "m1"))
        assertEquals(No("no_lines"), client.lines())
        // This test sets no reply for /dial, so the client gets the 404 HTML page and cannot parse
        // it as JSON.
        assertEquals(No("bad_response", "not JSON"), client.dial(LINE, "m1", "+15550111"))

        server.stop(0)
        // Once the server is gone, only the reason is checked; the detail is left open.
        assertEquals("unreachable", (client.waiting(LINE, "m1") as No).reason)
    }

    private companion object {
        const val LINE = "+15550100"
    }
}
