/*
 * Tests carrier telephony that watches a phone line through an HTTP line service and carries calls
 * in an RTC room. A fake Room implements RtcProvider in memory, and an in-process server plays the
 * line service for /calls, /rtc and /dial. [waiting] decides whether /calls reports a waiting
 * call. devices() switches telephony to CARRIER, and reaches() suspends on the calls flow until a
 * call in the wanted state appears, so tests wait on published state rather than on time.
 * incoming() sets waiting before expecting a call.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.DesktopClock
import com.daldavex.mobile.runtime.DesktopIdGenerator
import com.daldavex.mobile.runtime.DesktopNetworkProbe
import com.daldavex.mobile.runtime.DesktopStateStorage
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.RtcFailure
import com.daldavex.mobile.runtime.rtc.RtcPeer
import com.daldavex.mobile.runtime.rtc.RtcProvider
import com.daldavex.mobile.runtime.rtc.RtcState
import com.daldavex.mobile.runtime.rtc.RtcTicket
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class RoomTelephonyProviderTest {
    /** The room as the machine sees it: joining finds the caller's SIP leg already there. */
    private class Room : RtcProvider {
        override val state = MutableStateFlow(RtcState.IDLE)
        override val peers = MutableStateFlow<List<RtcPeer>>(emptyList())
        override val failure = MutableStateFlow<RtcFailure?>(null)
        override val microphoneEnabled = MutableStateFlow(false)
        var joined: RtcTicket? = null

        override suspend fun join(ticket: RtcTicket): Boolean {
            joined = ticket
            peers.value = listOf(RtcPeer("sip_caller", CALLER, isSip = true, number = CALLER))
            return true
        }
        override suspend fun leave() { peers.value = emptyList(); joined = null }
        override suspend fun setMicrophoneEnabled(enabled: Boolean) { microphoneEnabled.value = enabled }
        /**
         * Route changes and DTMF report false, since none of these tests use them.
         */
        override suspend fun setAudioRoute(route: AudioRoute) = false
        override suspend fun sendDtmf(digit: Char) = false
    }

    @TempDir lateinit var dir: Path
    private val room = Room()
    @Volatile private var waiting = false
    private lateinit var notifications: NotificationService

    // Plays the line service: a call waits in the line's room while [waiting]; dialling out is refused.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/calls" -> if (waiting) {
                    """{"ok":true,"room":"$ROOM","waiting":true,"call":{"from":"$CALLER","since":1,"participants":1}}"""
                } else """{"ok":true,"room":"$ROOM","waiting":false}"""
                "/rtc" -> """{"ok":true,"url":"ws://127.0.0.1:1","room":"$ROOM","token":"tok","identity":"m1"}"""
                "/dial" -> """{"ok":false,"error":"not_provisioned","detail":"no outbound trunk"}"""
                else -> """{"ok":true}"""
            }.toByteArray()
            // The declared length is the byte count of the reply.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterTest
    fun close() = server.stop(0)

    private fun TestScope.devices(): DesktopDevices {
        val storage = DesktopStateStorage(dir)
        val clock = DesktopClock()
        val ids = DesktopIdGenerator()
        val lines = AmbientLineClient(DesktopNetworkProbe(), "http://127.0.0.1:${server.address.port}")
        // The silent tone is set in storage before the devices read it.
        val ring = RingSettings(storage).apply { setTone(Ringtone.SILENT) }
        notifications = NotificationService(storage, clock, ids)
        // The room is handed in as the RTC provider, and "m1" matches the identity in the /rtc
        // reply. The switch to CARRIER must succeed, or the test fails here.
        return DesktopDevices(clock, ids, backgroundScope, notifications, room, lines,
            { "m1" }, { LINE }, ring).also { assertEquals(true, it.telephony.switchTo(TelephonyMode.CARRIER)) }
    }

    /** The latest call in [state], once the switching provider shows one. */
    private suspend fun DesktopDevices.reaches(state: CallState): Call =
        telephony.calls.map { calls -> calls.lastOrNull { it.state == state } }.filterNotNull().first()

    private suspend fun DesktopDevices.incoming(): Call {
        // Set before waiting, so the next poll of /calls reports the caller.
        waiting = true
        return reaches(CallState.INCOMING)
    }

    @Test
    fun waitingCallShowsUpIncoming() = runTest {
        val devices = devices()
        val call = devices.incoming()
        assertEquals(CALLER, call.number)
        assertEquals(CallDirection.INBOUND, call.direction)
        // The line provider's detail names the line it watches.
        assertEquals("watching $LINE", devices.lineTelephony.detail.value)
    }

    @Test
    fun answeringJoinsTheRoomAndGoesActive() = runTest {
        val devices = devices()
        devices.telephony.answer(devices.incoming().id)
        devices.reaches(CallState.ACTIVE)
        // Answering fetches a ticket from /rtc and joins the room that the ticket names.
        assertEquals(ROOM, room.joined?.room)
    }

    @Test
    fun heldCallKeepsTheMicrophoneOffUntilResumed() = runTest {
        val devices = devices()
        val id = devices.incoming().id
        devices.telephony.answer(id)
        devices.reaches(CallState.ACTIVE)
        // Hold, then mute, then unmute: the microphone must stay off while the call is held, and
        // only resuming turns it on.
        devices.telephony.setHeld(id, true)
        devices.telephony.setMuted(id, true)
        devices.telephony.setMuted(id, false)
        assertFalse(room.microphoneEnabled.value, "un-muting a held call turned the microphone on")
        devices.telephony.setHeld(id, false)
        assertEquals(true, room.microphoneEnabled.value)
    }

    @Test
    fun sipPeerLeavingEndsTheCallCompleted() = runTest {
        val devices = devices()
        devices.telephony.answer(devices.incoming().id)
        devices.reaches(CallState.ACTIVE)
        // Emptying the peer list plays the SIP caller leaving the room.
        room.peers.value = emptyList()
        assertEquals(CallDisposition.COMPLETED, devices.reaches(CallState.ENDED).disposition)
        assertEquals(null, room.joined, "the machine stays in the room after the far end left")
    }

    @Test
    fun callThatStopsWaitingEndsMissed() = runTest {
        val devices = devices()
        devices.incoming()
        // The line stops reporting the call before it is answered, which counts as missed and
        // posts a notification.
        waiting = false
        assertEquals(CallDisposition.MISSED, devices.reaches(CallState.ENDED).disposition)
        assertEquals("Missed call", notifications.items.value.single().title)
    }

    @Test
    fun refusedDialEndsFailedWithTheReason() = runTest {
        val devices = devices()
        // dial returns the call already FAILED, and its detail joins the service's error and
        // detail with an em dash.
        val call = devices.telephony.dial("+15550142")
        assertEquals(CallDisposition.FAILED, call.disposition)
        assertEquals("not_provisioned — no outbound trunk", call.detail)
    }

    @Test
    fun switchIsRefusedDuringALiveCall() = runTest {
        val devices = devices()
        devices.incoming()
        // A live incoming call blocks the mode switch, so the mode stays CARRIER.
        assertFalse(devices.telephony.switchTo(TelephonyMode.SIMULATED))
        assertEquals(TelephonyMode.CARRIER, devices.telephony.mode.value)
    }

    /**
     * LINE is passed as the line binding, ROOM appears in both server replies, and CALLER is both
     * the waiting caller and the SIP peer's number.
     */
    private companion object {
        const val LINE = "+15550100"
        const val ROOM = "ambient-5550100"
        const val CALLER = "+15550199"
    }
}
