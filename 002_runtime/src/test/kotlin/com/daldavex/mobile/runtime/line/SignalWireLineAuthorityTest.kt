/*
 * Tests the carrier line authority against a loopback server that imitates the carrier's REST
 * account path. The server checks basic auth built from the project and the token "tok", and
 * records every request as a Hit before answering. Settings live in a Preferences node named with
 * a random UUID, so no test sees another's configuration, and close removes the node along with
 * the server. Tests swap reply to script the carrier's answers; the server's handler thread reads
 * it, hence @Volatile. authority() is the fully configured instance most tests start from.
 */
package com.daldavex.mobile.runtime.line

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class SignalWireLineAuthorityTest {
    /**
     * path is relative to the account, e.g. "Calls.json". params are URL-decoded from the query
     * for a GET and from the form body otherwise.
     */
    private data class Hit(val method: String, val path: String, val params: Map<String, String>)

    private val project = "proj-1234567890"
    private val node = Preferences.userRoot().node("com/daldavex/mobile/test/" + UUID.randomUUID())
    private val hits = CopyOnWriteArrayList<Hit>()
    /**
     * The default is evaluated after the hit has been added, so the first request is answered
     * "CA1" and the second "CA2".
     */
    @Volatile private var reply: (Hit) -> Pair<Int, String> = { 200 to """{"sid":"CA${hits.size}"}""" }

    // Plays the LaML API: same account path, basic auth checked, form or query parameters read.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/laml/2010-04-01/Accounts/$project/") { ex ->
            val raw = if (ex.requestMethod == "GET") ex.requestURI.rawQuery.orEmpty()
            else ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // Empty pieces are filtered out, so a request without parameters gives an empty map.
            // limit = 2 leaves any later '=' inside the value.
            val params = raw.split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            val hit = Hit(ex.requestMethod, ex.requestURI.path.substringAfter("/$project/"), params)
            val authorised = ex.requestHeaders.getFirst("Authorization") ==
                "Basic " + Base64.getEncoder().encodeToString("$project:tok".toByteArray())
            // The hit is recorded before the auth check, so refused requests still count in hits.
            hits += hit
            val (code, body) = if (authorised) reply(hit) else 401 to """{"message":"unauthorised"}"""
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun authority() = SignalWireLineAuthority(node).apply {
        // The arguments are the space, the project, the token, the did, the bridge number and an
        // empty last field.
        patch("http://127.0.0.1:${server.address.port}", project, "tok", "+15550001111", "+15550002222", "")
    }

    @AfterTest
    fun close() {
        server.stop(0)
        node.removeNode()
    }

    @Test
    fun notConfiguredIsRefusedWithoutAsking() = runTest {
        val sw = SignalWireLineAuthority(node)
        // A fresh node holds nothing, so status lists every missing field, and verify fails
        // without sending a request.
        assertEquals("missing: space, project, token, did", sw.status.value.detail)
        assertIs<LineResult.Failed>(sw.verify())
        assertTrue(hits.isEmpty())
    }

    @Test
    fun patchKeepsBlankFieldsAndSurvivesANewInstance() {
        // Blank arguments leave the stored values as they are, so only the did changes. A second
        // instance reads the same node back.
        authority().patch("", "", "", "+15550003333", "", "")
        val status = SignalWireLineAuthority(node).status.value
        assertTrue(status.configured)
        assertEquals("+15550003333", status.did)
        assertEquals("+15550002222", status.bridgeTo)
        // The hint keeps the project's first four characters: "proj-1234567890" shows as "proj…".
        assertEquals("proj…", status.projectHint)
        assertEquals("signalwire", status.carrier)
    }

    @Test
    fun verifyRefusesANumberTheProjectLacksAndBindPublishesOneItHas() = runTest {
        val sw = authority()
        reply = { 200 to """{"incoming_phone_numbers":[]}""" }
        assertIs<LineResult.Failed>(sw.verify())
        // The failure detail names the configured did.
        assertEquals("\"+15550001111\" is not one of this project's numbers", sw.status.value.detail)

        reply = {
            200 to """{"incoming_phone_numbers":[{"sid":"PN1","phone_number":"+15550001111",
                "capabilities":{"voice":true,"sms":false}}]}"""
        }
        val bound = AmbientLine("PN1", "enum-1", null, "+15550001111", null, true, false, "bound", "signalwire")
        assertEquals(LineResult.Ok(bound), sw.bind("enum-1", null))
        assertEquals(bound, sw.line.value)
        // bind finds the number with a GET on IncomingPhoneNumbers.json filtered by PhoneNumber.
        // It publishes the result on line as well as returning it.
        assertEquals(Hit("GET", "IncomingPhoneNumbers.json", mapOf("PhoneNumber" to "+15550001111")), hits.last())
    }

    @Test
    fun placeCallRingsTheHandsetThenTheDestinationIntoOneConference() = runTest {
        val call = assertIs<LineResult.Ok<CarrierCall>>(authority().placeCall("555 000 4444", null)).value
        // The legs take the default reply's sids in request order. The bridge number is dialled
        // first, then the destination, whose spaced input reaches the carrier as "+15550004444".
        assertEquals(listOf("CA1", "CA2"), call.legs)
        assertEquals(listOf("+15550002222", "+15550004444"), hits.map { it.params["To"] })
        // Both legs' TwiML joins the same conference that the returned call names.
        assertTrue(hits.all { it.path == "Calls.json" && ">${call.conference}</Conference>" in it.params.getValue("Twiml") })
    }

    @Test
    fun inboundCallIsPolledAndAnsweredIntoARoomThenTheBridgeIsDialled() = runTest {
        val sw = authority()
        reply = {
            200 to """{"calls":[{"sid":"CAin00ab12cd","from":"+15557770000","to":"+15550001111","status":"ringing"},
                {"sid":"CAold","from":"+15557770001","to":"+15550001111","status":"completed"}]}"""
        }
        val ringing = InboundCall("CAin00ab12cd", "+15557770000", "+15550001111", CarrierCallState.RINGING)
        // The completed call in the reply is dropped; only the ringing one is reported.
        assertEquals(LineResult.Ok(listOf(ringing)), sw.pollInbound())

        reply = { 200 to """{"sid":"CAleg"}""" }
        // The expected room is AMB-IN- followed by the inbound sid's last six characters in
        // capitals: "CAin00ab12cd" gives "AB12CD".
        assertEquals(LineResult.Ok(CarrierCall("AMB-IN-AB12CD", "CAleg", "CAin00ab12cd")), sw.answerInbound("CAin00ab12cd", null))
        val (moved, dialled) = hits.takeLast(2)
        // The inbound call is redirected first, by a POST to its own resource, and the bridge is
        // dialled after it.
        assertEquals("Calls/CAin00ab12cd.json", moved.path)
        assertEquals("+15550002222", dialled.params["To"])
        assertTrue(listOf(moved, dialled).all { ">AMB-IN-AB12CD</Conference>" in it.params.getValue("Twiml") })
    }

    @Test
    fun answeringWithoutABridgeIsRefused() = runTest {
        val sw = SignalWireLineAuthority(node)
        sw.patch("http://127.0.0.1:${server.address.port}", project, "tok", "+15550001111", "", "")
        // With the bridge number blank, answering fails before any request is sent.
        assertIs<LineResult.Failed>(sw.answerInbound("CAin", null))
        assertTrue(hits.isEmpty())
    }

    @Test
    fun participantIsMutedAndHeldInItsConference() = runTest {
        val sw = authority()
        reply = { 200 to if (it.path == "Conferences.json") """{"conferences":[{"sid":"CF1"}]}""" else "{}" }
        assertEquals(LineResult.Ok(Unit), sw.setParticipantMuted("AMB-X", "CA7", true))
        assertEquals(LineResult.Ok(Unit), sw.setParticipantHold("AMB-X", "CA7", false))
        // Each participant change first looks up the conference by FriendlyName among in-progress
        // ones. So hits[2] is the second lookup and hits[3] is the hold change.
        assertEquals(mapOf("FriendlyName" to "AMB-X", "Status" to "in-progress"), hits[0].params)
        assertEquals(Hit("POST", "Conferences/CF1/Participants/CA7.json", mapOf("Muted" to "true")), hits[1])
        assertEquals(Hit("POST", "Conferences/CF1/Participants/CA7.json", mapOf("Hold" to "false")), hits[3])
    }

    @Test
    fun digitsAreFilteredBeforeThePlay() = runTest {
        val sw = authority()
        assertEquals(LineResult.Ok(Unit), sw.sendDigits("CA7", "1a2\"#*"))
        // From "1a2\"#*", only digits, '#' and '*' survive, giving "12#*", which is written after
        // a leading 'w'.
        assertEquals("<Response><Play digits=\"w12#*\"/></Response>", hits.single().params["Twiml"])
        assertIs<LineResult.Failed>(sw.sendDigits("CA7", "abc"))
        // "abc" leaves nothing to play, so the call fails and sends no second request.
        assertEquals(1, hits.size)
    }

    @Test
    fun carrierErrorComesBackAsFailed() = runTest {
        reply = { 404 to """{"code":20404,"message":"The requested resource was not found","status":404}""" }
        val failed = assertIs<LineResult.Failed>(authority().callStatus("CAx"))
        // A non-2xx answer becomes Failed, with the body's message as its reason.
        assertEquals("The requested resource was not found", failed.reason)
    }
}
