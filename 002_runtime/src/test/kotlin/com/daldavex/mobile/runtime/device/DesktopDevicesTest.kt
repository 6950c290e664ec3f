/*
 * Tests the desktop device layer on the coroutine test scheduler: how a simulated call progresses,
 * how each way a call ends maps to a disposition and a notification, the call ringer, and
 * messaging. devices() builds storage, clock, ids and notifications over the temp directory and
 * launches device coroutines in backgroundScope, which runTest cancels at the end. advanceTimeBy
 * and runCurrent move a call through its timed states without real waiting. Each call to devices()
 * reassigns [notifications], so assertions read the service the devices post to.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.DesktopClock
import com.daldavex.mobile.runtime.DesktopIdGenerator
import com.daldavex.mobile.runtime.DesktopNetworkProbe
import com.daldavex.mobile.runtime.DesktopStateStorage
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.BrowserRtcProvider
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

/** The device layer as the desktop program wires it, with no line provisioned, on virtual time. */
class DesktopDevicesTest {
    @TempDir lateinit var dir: Path
    /**
     * Set by devices(); reading it before that call throws.
     */
    private lateinit var notifications: NotificationService

    private fun TestScope.devices(): DesktopDevices {
        val storage = DesktopStateStorage(dir)
        val clock = DesktopClock()
        val ids = DesktopIdGenerator()
        notifications = NotificationService(storage, clock, ids)
        // The machine id is fixed and the line lookup always returns null.
        return DesktopDevices(clock, ids, backgroundScope, notifications, BrowserRtcProvider(backgroundScope),
            AmbientLineClient(DesktopNetworkProbe()), { "m1" }, { null }, RingSettings(storage))
    }

    @Test
    fun `a dialled call rings, connects, and hanging up completes it quietly`() = runTest {
        val d = devices()
        val call = d.telephony.dial("+15550100", "Ana")
        // Runs the coroutine that dial started, so DIALLING is published before time moves.
        runCurrent()
        assertEquals(CallState.DIALLING, d.telephony.active.value?.state)
        // By 901 ms of virtual time the call is ringing, and after another 3,200 ms (4,101 ms in
        // all) it is connected with a connect time.
        advanceTimeBy(901)
        assertEquals(CallState.RINGING, d.telephony.active.value?.state)
        advanceTimeBy(3_200)
        assertNotNull(d.telephony.active.value?.connectedAtMs)
        assertEquals(CallState.ACTIVE, d.telephony.active.value?.state)

        d.telephony.hangUp(call.id)
        runCurrent()
        assertNull(d.telephony.active.value)
        assertEquals(CallDisposition.COMPLETED, d.telephony.calls.value.single().disposition)
        // A completed call posts no notification.
        assertTrue(notifications.items.value.isEmpty())
    }

    @Test
    fun `an unanswered incoming call rings out as missed and posts a missed-call notification`() = runTest {
        val d = devices()
        d.simulatedTelephony.injectIncoming("+15550101", "Bo", ringForMs = 1_000)
        runCurrent()
        assertEquals(CallState.INCOMING, d.telephony.active.value?.state)
        // 1,001 ms passes the 1,000 ms ring time by one millisecond, ending the call unanswered.
        advanceTimeBy(1_001)
        assertNull(d.telephony.active.value)
        assertEquals(CallDisposition.MISSED, d.telephony.calls.value.single().disposition)
        val n = notifications.items.value.single()
        assertEquals(Triple(NotificationKind.MISSED_CALL, "Missed call", "Bo"), Triple(n.kind, n.title, n.body))
    }

    @Test
    fun `each way a call ends gets its own disposition`() = runTest {
        val d = devices()
        val t = d.telephony
        val sim = d.simulatedTelephony
        t.dial("+1001", null)
        t.dial("+1002", null)            // a second dial ends the first: one live call only
        sim.injectRemoteHangup()         // the far end drops before answering
        val rejected = sim.injectIncoming("+1003")
        // Hanging up an incoming call before answering it records REJECTED.
        t.hangUp(rejected.id)
        val answered = sim.injectIncoming("+1004")
        t.answer(answered.id)
        // A media failure on an answered call records FAILED.
        sim.injectMediaFailure()
        // One runCurrent after all the injections lets every pending state change settle before
        // the history is read.
        runCurrent()

        assertEquals(
            mapOf(
                "+1001" to CallDisposition.CANCELLED, "+1002" to CallDisposition.BUSY,
                "+1003" to CallDisposition.REJECTED, "+1004" to CallDisposition.FAILED,
            ),
            t.calls.value.associate { it.number to it.disposition },
        )
        // Only the failure notifies, and it carries the failure's detail.
        val n = notifications.items.value.single()
        assertEquals(Triple(NotificationKind.SYSTEM, "Call failed", "RTC media failure"), Triple(n.kind, n.title, n.body))
    }

    @Test
    fun `the ringer rings for an incoming call, stops on answer, and stays quiet on a silent tone`() = runTest {
        val d = devices()
        var ringing: Ringtone? = null
        var starts = 0
        // Delegates everything to SilentRinger except start and stop, which record the tone and
        // count starts.
        val ringer = object : Ringer by SilentRinger() {
            override fun startRinging(tone: Ringtone, volume: Float) { ringing = tone; starts++ }
            override fun stopRinging() { ringing = null }
        }
        // start() must run before any call is injected, so the ringer sees the first incoming
        // call.
        CallRinger(d.telephony, ringer, d.ringSettings, d.haptics, backgroundScope).start()

        val first = d.simulatedTelephony.injectIncoming("+15550102")
        runCurrent()
        assertEquals(Ringtone.DEFAULT, ringing)
        d.telephony.answer(first.id)
        runCurrent()
        assertNull(ringing)

        d.telephony.hangUp(first.id)
        // The first call is hung up before the tone changes, so the second incoming call arrives
        // with SILENT set, and the start count stays at 1.
        d.ringSettings.setTone(Ringtone.SILENT)
        d.simulatedTelephony.injectIncoming("+15550103")
        runCurrent()
        assertEquals(1, starts)
    }

    @Test
    fun `messages are sent, received with a notification, and marked read`() = runTest {
        val d = devices()
        val m = d.messaging
        val sent = m.send("+15550100", "on my way")
        // An outbound message is stored already read.
        assertEquals(MessageDirection.OUTBOUND to true, sent.direction to sent.read)
        m.receive("+15550100", "Ana", "see you")
        m.receive("+15550199", null, "who is this")
        // The two inbound messages are the only unread ones, so the count is 2.
        assertEquals(2, m.measure()["unread"]!!.jsonPrimitive.int)
        // Newest first; a sender without a name is titled by number.
        assertEquals(
            listOf("+15550199" to "who is this", "Ana" to "see you"),
            notifications.items.value.map { it.title to it.body },
        )
        // Both notifications are MESSAGE kind and tagged with the messages app.
        assertTrue(notifications.items.value.all { it.kind == NotificationKind.MESSAGE && it.appId == "com.daldavex.messages" })

        // markRead clears only that peer's messages, which leaves the unnamed sender unread.
        m.markRead("+15550100")
        assertEquals(listOf("+15550199"), m.messages.value.filterNot { it.read }.map { it.peer })
    }
}
