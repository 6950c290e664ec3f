/*
 * Tests the browser RTC provider by playing its page over plain HTTP. The test sends a GET to poll
 * to learn what the provider wants, POSTs state reports with an Origin header, and POSTs recording
 * uploads. Joins run in async with an UNDISPATCHED start, so each join is already waiting by the
 * time the test answers. Page reports carry the seq the page last polled, which is how a retried
 * join ignores a report meant for the failed one. Every test stops the provider in finally,
 * whatever fails.
 */
package com.daldavex.mobile.runtime.rtc

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The provider's loopback endpoint, driven the way its page drives it: no browser involved. */
class BrowserRtcProviderTest {
    @TempDir lateinit var dir: Path
    private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    /**
     * A body turns the request into a POST; without one it stays a GET. Origin is sent only when
     * given.
     */
    private fun send(url: String, body: String? = null, origin: String? = null): HttpResponse<String> =
        http.send(
            HttpRequest.newBuilder(URI(url))
                .apply { if (body != null) POST(HttpRequest.BodyPublishers.ofString(body)) }
                .apply { if (origin != null) header("Origin", origin) }
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )

    @Test
    fun `a join is answered by the page posting its state`() = runBlocking {
        var launched: String? = null
        // The launcher records the URL the provider asks to open instead of opening a browser.
        val rtc = BrowserRtcProvider(this, launcher = { launched = it })
        try {
            // Undispatched, so the join has installed its wait before the page answers.
            val joined = async(start = CoroutineStart.UNDISPATCHED) { rtc.join(RtcTicket("r1", "wss://media", "m1", "t0k", 60)) }
            val page = rtc.pageUrl
            assertEquals(page, launched)
            assertEquals(RtcState.CONNECTING, rtc.state.value)
            val wanted = send("${page}poll").body()
            // The poll answer asks the page to join and carries the ticket's token.
            assertTrue(""""want":"joined"""" in wanted && """"token":"t0k"""" in wanted, wanted)

            // Another site's script cannot answer for the page.
            assertEquals(403, send("${page}state", """{"state":"failed"}""", origin = "http://elsewhere.example").statusCode())
            val report = """{"state":"connected","mic":true,"peers":[{"identity":"sip_+15550100","name":"+15550100"}],""" +
                """"diag":{"subscribed":1,"ice":"connected"}}"""
            // The page's own origin is its URL without the trailing slash, and the provider
            // accepts it.
            assertEquals(200, send("${page}state", report, origin = page.removeSuffix("/")).statusCode())

            assertTrue(withTimeout(5_000) { joined.await() })
            assertEquals(RtcState.CONNECTED, rtc.state.value)
            // The sip_ identity is reported with isSip set and a number.
            assertEquals(listOf(RtcPeer("sip_+15550100", "+15550100", isSip = true, number = "+15550100")), rtc.peers.value)
            assertEquals(1 to "connected", rtc.diagnostics.value.let { it.subscribedTracks to it.iceState })
        } finally {
            rtc.stop()
        }
    }

    @Test
    fun `a retried join is not answered by the page's report of the failed one`() = runBlocking {
        val rtc = BrowserRtcProvider(this, launcher = {})
        try {
            val ticket = RtcTicket("r1", "wss://media", "m1", "t0k", 60)
            // Takes the text between "seq": and the next comma, so it relies on seq not being the
            // last field.
            fun polledSeq() = send("${rtc.pageUrl}poll").body().substringAfter("\"seq\":").substringBefore(",")
            fun report(seq: String, state: String) = send("${rtc.pageUrl}state",
                """{"seq":$seq,"state":"$state"}""", origin = rtc.pageUrl.removeSuffix("/"))
            val first = async(start = CoroutineStart.UNDISPATCHED) { rtc.join(ticket) }
            val failedSeq = polledSeq()
            report(failedSeq, "failed")
            // The report carrying the first join's seq says failed, so that join returns false.
            assertFalse(withTimeout(5_000) { first.await() })
            val second = async(start = CoroutineStart.UNDISPATCHED) { rtc.join(ticket) }
            // The page's periodic report still carries the failure, from before it polls again.
            report(failedSeq, "failed")
            // Only the report with the newly polled seq completes the second join, and the earlier
            // failure is cleared.
            report(polledSeq(), "connected")
            assertTrue(withTimeout(5_000) { second.await() })
            assertNull(rtc.failure.value)
        } finally {
            rtc.stop()
        }
    }

    @Test
    fun `an artefact with a hostile name lands inside the recordings folder`() {
        val recordings = dir.resolve("recordings").toFile()
        // There is no runBlocking here, so a standalone scope is used. start() serves the page
        // without any join.
        val rtc = BrowserRtcProvider(CoroutineScope(Job()), recordingsDir = recordings)
        val page = rtc.start()
        try {
            // The name decodes to parent-directory steps, with both slash kinds, before "escape".
            val answer = send("${page}recording?name=..%2F..%2F%2e%2e%5Cescape", "audio")
            assertTrue(""""ok":true""" in answer.body(), answer.body())
            val written = File(rtc.lastArtefact.value!!)
            assertEquals(recordings.canonicalFile, written.canonicalFile.parentFile)
            // Only the last part of the name survives, given a .webm suffix, and the body is
            // written as sent.
            assertEquals("escape.webm" to "audio", written.name to written.readText())
            assertFalse(dir.resolve("escape.webm").toFile().exists())
        } finally {
            rtc.stop()
        }
    }
}
