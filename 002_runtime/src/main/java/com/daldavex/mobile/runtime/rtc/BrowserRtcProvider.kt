/*
 * Connects a voice call to a browser page that does the actual media work. A loopback HTTP server
 * serves an HTML page that loads the LiveKit client; the page polls `/poll` for what it should be
 * doing and posts its own state to `/state`. `join`, `leave`, `setMicrophoneEnabled` and
 * `sendDtmf` change only the volatile "want" fields and bump `seq`. The page acts on a `seq` it
 * has not yet applied, and `onPageState` turns its reports into the state, peers, failure,
 * microphone and diagnostics flows. A `join` suspends on a deferred that is settled by a connected
 * or failed report, by `leave`, or by a 20-second timeout. Uploaded recordings and transcripts are
 * written under `recordingsDir` with sanitised names.
 */
package com.daldavex.mobile.runtime.rtc

import com.daldavex.mobile.runtime.device.AudioRoute
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Real voice, carried by the LiveKit browser client rather than the JVM.
 *
 * A page served on loopback loads the client SDK and joins the room. It polls
 * this provider for what the machine wants it to do and posts its own state
 * back, so nothing about the call is invisible behind the browser window.
 */
class BrowserRtcProvider(
    private val scope: CoroutineScope,
    private val sdkUrl: String = System.getProperty("ambient.rtc.sdk") ?: DEFAULT_SDK,
    private val launcher: (String) -> Unit = {},
    private val recordingsDir: File? = null,
) : RtcProvider {

    // Call state. It starts IDLE and `join` sets it to CONNECTING. After that, accepted page
    // reports overwrite it, `leave` sets it to CLOSED, and a join timeout or a missing HTTP module
    // sets it to FAILED.
    private val _state = MutableStateFlow(RtcState.IDLE)
    // Read-only views like this one are what callers observe. Every write goes to the private
    // flow, from either the HTTP handler thread or a suspending caller.
    override val state: StateFlow<RtcState> = _state.asStateFlow()

    // Replaced as a whole on each accepted page report and cleared by `leave`. A report with no
    // `peers` array also empties it.
    private val _peers = MutableStateFlow<List<RtcPeer>>(emptyList())
    override val peers: StateFlow<List<RtcPeer>> = _peers.asStateFlow()

    // Only `join` clears this. It is set by a FAILED report, a join timeout, or a missing HTTP
    // module, and a later CONNECTED report does not clear it.
    private val _failure = MutableStateFlow<RtcFailure?>(null)
    override val failure: StateFlow<RtcFailure?> = _failure.asStateFlow()

    // Mirrors what the page reports, not what was asked for. A report without a boolean `mic`
    // reads as false.
    private val _mic = MutableStateFlow(false)
    override val microphoneEnabled: StateFlow<Boolean> = _mic.asStateFlow()

    /** Path of the last artefact that was written, `null` if none. */
    private val _lastArtefact = MutableStateFlow<String?>(null)
    // Set only after a successful write in `saveArtefact`. A refused or failed upload leaves the
    // previous path in place.
    val lastArtefact: StateFlow<String?> = _lastArtefact.asStateFlow()

    /** What the page reports about its own media: permission, devices,
     *  RTP counts and audio levels. */
    private val _diagnostics = MutableStateFlow(RtcDiagnostics())
    // Reset to defaults by `stop`. Otherwise it is changed only by a report that carries a `diag`
    // object.
    val diagnostics: StateFlow<RtcDiagnostics> = _diagnostics.asStateFlow()

    /** True once the page has polled; cleared by [stop]. */
    private val _attached = MutableStateFlow(false)
    // Set on every `/poll` and never set back to false except by `stop`. `join` uses it to tell a
    // window that never opened apart from one that opened but did not connect.
    val pageAttached: StateFlow<Boolean> = _attached.asStateFlow()

    // Used only to parse `/state` bodies into a `JsonObject`. Individual fields are then read
    // through the tolerant readers below.
    private val json = Json { ignoreUnknownKeys = true }
    // Bumped by `join`, `leave`, `setMicrophoneEnabled` and `sendDtmf`. The page acts only when
    // the value differs from its last applied one. For example, a mute taking `seq` from 3 to 4
    // makes the page apply the microphone setting exactly once.
    private val seq = AtomicInteger(0)
    // The seq that carried the latest join's ticket; -1 before any join, so no report is older.
    @Volatile private var joinSeq = -1

    // What the machine WANTS the page to be doing. The page polls; it never
    // asks. `seq` lets it apply nothing twice.
    @Volatile private var wantJoined = false
    // Ticket fields are served in every poll. `leave` blanks only the token, and the page will not
    // join without a token even if `want` is "joined".
    @Volatile private var wantUrl = ""
    @Volatile private var wantToken = ""
    @Volatile private var wantRoom = ""
    // `join` resets this to true, so a setting made before a join does not carry into it. While in
    // a room, the page re-applies it on each `seq` change.
    @Volatile private var wantMic = true

    // DTMF is an EVENT, not a level: it has its own sequence so the page
    // sends each digit once.
    private val dtmfSeq = AtomicInteger(0)
    // Stays in every poll after it has been sent. The page ignores it unless `dtmfSeq` differs
    // from the last one it applied.
    @Volatile private var dtmfDigit = ""

    // Null while not running. `pageUrl` takes its port from this, so it reads port 0 until `start`
    // succeeds.
    private var server: HttpServer? = null
    // Makes sure the launcher is called only once per server lifetime: by `open`, or else by the
    // first `join`. `stop` resets it.
    private var opened = false

    // A suspended join waiting for the page's answer. Completed by a
    // 'connected' report -- or by a 'failed', which is just as much an answer.
    private var joinAwait: CompletableDeferred<Boolean>? = null

    /** Starts the loopback server that serves the page, if it is not running,
     *  and returns the page URL. */
    @Synchronized
    fun start(): String {
        // Idempotent. A second call returns the same URL without binding a new port.
        if (server != null) return pageUrl
        // `com.sun.net.httpserver` lives in the `jdk.httpserver` module, which
        // a trimmed runtime may not contain.
        val http = try {
            HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        } catch (e: NoClassDefFoundError) {
            // The failure is published before throwing, so observers see FAILED even when the
            // caller catches the exception.
            _failure.value = RtcFailure("no_http_module",
                "this build's runtime has no jdk.httpserver — the media endpoint cannot start")
            _state.value = RtcState.FAILED
            throw IllegalStateException("packaged runtime is missing jdk.httpserver", e)
        }
        // A single context covers every path, and `route` does the dispatching.
        http.createContext("/") { ex -> route(ex) }
        // With a null executor, the JDK server runs handlers on its own dispatch thread, one
        // exchange at a time. `onPageState` relies on this to read and write `joinAwait` without a
        // lock of its own.
        http.executor = null
        http.start()
        // Assigned only after `start()` has returned, so a failed bind leaves `server` null and a
        // later call will try again.
        server = http
        return pageUrl
    }

    /** URL of the page on loopback; port 0 while the server is not running. */
    val pageUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}/"

    // Where artefacts are written, or `null` if no directory was given.
    val recordingsPath: String? get() = recordingsDir?.absolutePath

    /** Starts the server and hands the page URL to [launcher]; a failing
     *  launcher is ignored. */
    @Synchronized
    fun open(): String {
        // May throw `IllegalStateException` from `start` when the HTTP module is missing. In that
        // case `opened` stays false.
        val url = start()
        opened = true
        // A launcher exception is swallowed and the URL is still returned. `opened` is already
        // true, so `join` will not try the launcher again.
        runCatching { launcher(url) }
        return url
    }

    /** Tear the page session down. */
    @Synchronized
    fun stop() {
        // `stop(0)` does not wait for in-flight exchanges. The next `start` binds a new port, so a
        // page left open on the old URL can no longer poll. Call state, peers and any pending join
        // are left as they are.
        server?.stop(0)
        server = null
        opened = false
        _attached.value = false
        _diagnostics.value = RtcDiagnostics()
    }

    // Handles every request: origin check first, then dispatch by path. The exchange is closed in
    // `finally` whichever branch ran.
    private fun route(ex: HttpExchange) {
        try {
            // The check runs before any path, including `/`. A request naming another host or
            // origin gets 403 even for the page itself.
            if (!fromPageOrigin(ex)) {
                send(ex, 403, "text/plain", "no")
                return
            }
            // Dispatch uses the path alone; the HTTP method is not checked. A GET to `/state` is
            // read like a POST with whatever body it has.
            when (ex.requestURI.path) {
                "/" -> send(ex, 200, "text/html; charset=utf-8", page())
                "/poll" -> { _attached.value = true; send(ex, 200, "application/json", desired()) }
                "/state" -> {
                    // The report is decoded as UTF-8 and always answered `{"ok":true}`, even when
                    // `onPageState` ignores it.
                    onPageState(ex.requestBody.readBytes().decodeToString())
                    send(ex, 200, "application/json", """{"ok":true}""")
                }
                // Artefacts are written to this machine's recordings directory
                // under a sanitised name.
                "/recording" -> send(ex, 200, "application/json",
                    saveArtefact(ex, ex.requestBody.readBytes(), "webm"))
                // The page files a transcript under the same name as its recording.
                "/transcript" -> send(ex, 200, "application/json",
                    saveArtefact(ex, ex.requestBody.readBytes(), "txt"))
                else -> send(ex, 404, "text/plain", "no")
            }
        } catch (t: Throwable) {
            // Sending a 500 can itself fail if headers were already sent, for example when writing
            // the body threw. `runCatching` absorbs that.
            runCatching { send(ex, 500, "text/plain", "error") }
        } finally {
            // Releases the exchange on every path, including the 403 early return and the error
            // branch.
            ex.close()
        }
    }

    /** The page is served as `127.0.0.1:<port>`; a request naming any other
     *  host, or sent from any other origin, did not come from it. */
    private fun fromPageOrigin(ex: HttpExchange): Boolean {
        val authority = "127.0.0.1:${ex.localAddress.port}"
        val host = ex.requestHeaders.getFirst("Host")
        // A missing `Host` header is accepted. `localhost:51234` is refused, because only the
        // literal IP form matches.
        if (host != null && !host.equals(authority, ignoreCase = true)) return false
        val origin = ex.requestHeaders.getFirst("Origin") ?: return true
        return origin.equals("http://$authority", ignoreCase = true)
    }

    /** Write an uploaded artefact beside the recordings. The name is sanitised
     *  rather than trusted: the page is an untrusted client, and a `..` in here
     *  would let it write anywhere the engine can reach. */
    private fun saveArtefact(ex: HttpExchange, body: ByteArray, extension: String): String {
        // Checks run in order: directory, then empty body, then size, then name. Each refusal is
        // still an HTTP 200 carrying `ok:false`.
        val dir = recordingsDir ?: return """{"ok":false,"error":"no_recordings_dir"}"""
        if (body.isEmpty()) return """{"ok":false,"error":"empty"}"""
        // 64 × 1024 × 1024 = 67,108,864 bytes. The body has already been read fully into memory by
        // the time this is checked.
        if (body.size > MAX_ARTEFACT_BYTES) return """{"ok":false,"error":"too_large"}"""
        // Takes the first `name=` parameter from the raw query. A missing query or parameter gives
        // an empty string, which `safeArtefactName` turns into "artefact".
        val name = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("name=") }
            ?.removePrefix("name=").orEmpty().let {
                // `URLDecoder` turns `+` into a space and throws `IllegalArgumentException` on a
                // malformed `%` escape; `route` answers that with a 500. For example,
                // `..%2Fetc%2Fx` decodes to `../etc/x` and is then filtered down to `etcx`.
                URLDecoder.decode(it, "UTF-8")
            }.safeArtefactName()
        return try {
            // The `mkdirs` result is ignored. If the directory cannot be created, the write below
            // throws, and the catch reports that exception's message.
            dir.mkdirs()
            // The same name overwrites an existing file. A recording and its transcript share one
            // name and differ only in extension.
            val out = File(dir, "$name.$extension")
            out.writeBytes(body)
            // Published so the shell can show the path that was actually written.
            _lastArtefact.value = out.absolutePath
            """{"ok":true,"path":"${jsonEscape(out.absolutePath)}"}"""
        } catch (e: Exception) {
            """{"ok":false,"error":"${jsonEscape(e.message ?: "write_failed")}"}"""
        }
    }

    // Every response carries a content type and `no-store`. The body length is declared up front,
    // and `route`'s `close` finishes the exchange.
    private fun send(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        // In this API a length of 0 would select chunked encoding. Every body sent here is
        // non-empty, so the length is always exact.
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    // Hand-built JSON: string fields go through `jsonEscape`, while numbers and the boolean are
    // inlined. For example:
    // `{"seq":4,"want":"joined","url":"…","token":"…","room":"r1","mic":true,"dtmfSeq":2,"dtmf":"5"}`.
    private fun desired(): String =
        """{"seq":${seq.get()},"want":"${if (wantJoined) "joined" else "idle"}",""" +
        """"url":"${jsonEscape(wantUrl)}","token":"${jsonEscape(wantToken)}",""" +
        """"room":"${jsonEscape(wantRoom)}","mic":$wantMic,"dtmfSeq":${dtmfSeq.get()},"dtmf":"${jsonEscape(dtmfDigit)}"}"""

    // Applies one page report. A body that is not a JSON object, or that has no `state`, is
    // ignored entirely. Otherwise the report sets state and microphone, may set failure, replaces
    // peers, may replace diagnostics, and finally may settle a waiting join.
    private fun onPageState(body: String) {
        val obj = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return
        val reported = obj["state"]?.jsonPrimitive?.content ?: return
        // The page echoes the seq it has applied. A report sent before it took the latest join's
        // ticket tells of the attempt before, so it is dropped rather than answer this join.
        if ((obj["seq"]?.jsonPrimitive?.intOrNull ?: joinSeq) < joinSeq) return
        // Any unrecognised state string, such as the page's initial "idle", maps to IDLE.
        val next = when (reported) {
            "connected" -> RtcState.CONNECTED
            "failed" -> RtcState.FAILED
            "closed" -> RtcState.CLOSED
            "connecting" -> RtcState.CONNECTING
            else -> RtcState.IDLE
        }
        // Every accepted report overwrites the local state, including the CLOSED or CONNECTING
        // values that `leave` and `join` set themselves.
        _state.value = next
        _mic.value = obj.boolField("mic")
        // Only a FAILED report touches `failure`, with "join_failed" as the code when the page
        // gives none. Other states leave any earlier failure in place.
        if (next == RtcState.FAILED) {
            _failure.value = RtcFailure(
                obj["error"]?.jsonPrimitive?.content ?: "join_failed",
                obj["detail"]?.jsonPrimitive?.content,
            )
        }
        // Array elements that are not objects, or have no `identity`, are dropped. A missing
        // `peers` key empties the list.
        _peers.value = obj["peers"]?.jsonArray?.mapNotNull { el ->
            val p = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            // For identity "sip_+15550100", isSip is true and number is "+15550100". Any
            // other identity has no phone number.
            val identity = p["identity"]?.jsonPrimitive?.content ?: return@mapNotNull null
            // The display name falls back to the identity when the page sends no name.
            RtcPeer(
                identity = identity,
                name = p["name"]?.jsonPrimitive?.content ?: identity,
                isSip = identity.startsWith("sip_"),
                number = identity.takeIf { it.startsWith("sip_") }?.removePrefix("sip_"),
                speaking = p.boolField("speaking"),
            )
        } ?: emptyList()
        // What the page can attest of itself. Absent or malformed, the
        // diagnostics keep their previous value rather than being guessed.
        obj["diag"]?.let { runCatching { it.jsonObject }.getOrNull() }?.let { d ->
            _diagnostics.value = RtcDiagnostics(
                micPermission = d.stringField("micPermission") ?: "unknown",
                micLabel = d.stringField("micLabel"),
                speakerLabel = d.stringField("speakerLabel"),
                publishing = d.boolField("publishing"),
                subscribedTracks = d.numberField("subscribed").toInt(),
                packetsSent = d.numberField("packetsSent").toLong(),
                packetsReceived = d.numberField("packetsReceived").toLong(),
                bytesSent = d.numberField("bytesSent").toLong(),
                bytesReceived = d.numberField("bytesReceived").toLong(),
                inputLevel = d.numberField("inputLevel").toFloat(),
                outputLevel = d.numberField("outputLevel").toFloat(),
                peakInputLevel = d.numberField("peakInputLevel").toFloat(),
                peakOutputLevel = d.numberField("peakOutputLevel").toFloat(),
                speakerChosen = d.stringField("speakerChosen"),
                iceState = d.stringField("ice"),
                note = d.stringField("note"),
            )
        }
        // A join that was waiting for an answer can now have one.
        joinAwait?.let { deferred ->
            if (next == RtcState.CONNECTED) { joinAwait = null; deferred.complete(true) }
            // Only CONNECTED and FAILED settle the wait. CONNECTING, CLOSED and IDLE reports leave
            // the join suspended until its timeout or `leave`.
            if (next == RtcState.FAILED) { joinAwait = null; deferred.complete(false) }
        }
    }

    // Starts the server if needed, which can throw `IllegalStateException`, and publishes the
    // ticket as the wanted state under a fresh `seq`. It then suspends until the page answers or
    // the timeout expires. Returns true only on a CONNECTED report.
    override suspend fun join(ticket: RtcTicket): Boolean {
        start()
        _failure.value = null
        wantUrl = ticket.url
        wantToken = ticket.token
        wantRoom = ticket.room
        wantMic = true
        wantJoined = true
        // The want fields are written before this increment, and `desired` reads `seq` first. So a
        // poll that sees the new `seq` also sees this ticket.
        joinSeq = seq.incrementAndGet()
        // CONNECTING is set locally, before the page has said anything, so observers see the
        // attempt at once.
        _state.value = RtcState.CONNECTING

        // Hand the page to the launcher once, if nothing has opened it yet.
        if (!opened) {
            // Marked before calling the launcher, so a launcher that throws still counts as opened
            // and later joins do not call it again.
            opened = true
            runCatching { launcher(pageUrl) }
        }

        // Wait for the page to report connected or failed; no answer within
        // the timeout is reported as a failure.
        val pending = CompletableDeferred<Boolean>()
        // Holds one waiter at a time. A later `join` replaces it here without completing the
        // earlier deferred.
        joinAwait = pending
        // `pending` only ever completes with a boolean, so null here means the 20-second timeout
        // expired.
        val connected = withTimeoutOrNull(JOIN_TIMEOUT_MS) { pending.await() }
        // The failure code depends on whether the page ever polled: "join_timeout" if it did,
        // "no_media_window" if it never did.
        if (connected == null) {
            joinAwait = null
            _failure.value = RtcFailure(
                if (_attached.value) "join_timeout" else "no_media_window",
                if (_attached.value)
                    "the media window did not connect in time"
                else
                    "the media window was never opened — check the browser",
            )
            _state.value = RtcState.FAILED
            return false
        }
        // True after a CONNECTED report. False after a FAILED report or after `leave` answered the
        // wait.
        return connected
    }

    // Publishes idle and bumps `seq` so the page leaves the room on its next poll. The local state
    // turns CLOSED immediately, without waiting for the page.
    override suspend fun leave() {
        wantJoined = false
        wantToken = ""
        // `joinSeq` is left unchanged, so the page's later reports, carrying this higher `seq`,
        // still pass the filter in `onPageState`.
        seq.incrementAndGet()
        _state.value = RtcState.CLOSED
        // A join still waiting for the page is answered now, so its timeout cannot turn the
        // closed state into a failure.
        joinAwait?.let { joinAwait = null; it.complete(false) }
        // Cleared locally. The page's next report replaces the list again.
        _peers.value = emptyList()
    }

    // Records the wish only. `microphoneEnabled` changes when the page reports back, and the page
    // acts on it only while it is in a room.
    override suspend fun setMicrophoneEnabled(enabled: Boolean) {
        wantMic = enabled
        seq.incrementAndGet()
    }

    // The browser owns the audio output; routing is chosen in the page, not
    // here, so no route change is ever reported as made.
    override suspend fun setAudioRoute(route: AudioRoute): Boolean = false

    // Refused unless the last known state is CONNECTED. The digit is not validated here; the page
    // maps any unknown character to code 0.
    override suspend fun sendDtmf(digit: Char): Boolean {
        if (_state.value != RtcState.CONNECTED) return false
        dtmfDigit = digit.toString()
        dtmfSeq.incrementAndGet()
        // Bumping `seq` as well makes the page re-apply the microphone setting and send a report
        // on the same poll that carries the digit.
        seq.incrementAndGet()
        return true
    }

    // The only substitution made: `sdkUrl` replaces the `__SDK__` placeholder in the page's script
    // tag.
    private fun page(): String = PAGE.replace("__SDK__", sdkUrl)

    // Tolerant readers: a missing, malformed, blank or "null" field reads as
    // null, zero or false instead of aborting the whole parse.
    private fun JsonObject.stringField(k: String): String? =
        this[k]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }
            ?.takeIf { it.isNotBlank() && it != "null" }

    // Reads through `stringField`, so a number is parsed from its text. For example, 12.5 reads
    // 12.5, and the string "7" reads 7.0. Missing or non-numeric values read 0.0.
    private fun JsonObject.numberField(k: String): Double =
        stringField(k)?.toDoubleOrNull() ?: 0.0

    // Anything that does not read as a JSON boolean true, including a missing key, a number or an
    // object, reads as false.
    private fun JsonObject.boolField(k: String): Boolean =
        this[k]?.let { runCatching { it.jsonPrimitive.boolean }.getOrNull() } == true

    // Constants shared by the server, the upload limit, the join wait and the page template.
    private companion object {
        // Where the page loads the LiveKit client from unless told otherwise.
        const val DEFAULT_SDK = "https://sdk-host.example/vendor/livekit-client.umd.min.js"

        // Largest artefact accepted; this bounds a misbehaving page, not real use.
        const val MAX_ARTEFACT_BYTES = 64 * 1024 * 1024

        // How long a join may pend before it is reported failed.
        const val JOIN_TIMEOUT_MS = 20_000L

        /**
         * Every 300 ms the page polls `/poll`. When `seq` changes, it joins if `want` is "joined",
         * it has no room and a token is present; it leaves if `want` is "idle"; otherwise it
         * re-applies the microphone setting. It sends DTMF when `dtmfSeq` changes. It reads WebRTC
         * stats every second and posts `/state` tagged with its last applied `seq`. When armed,
         * recordings and transcripts are uploaded to `/recording` and `/transcript` under one
         * shared name.
         */
        private const val PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><title>Ambient — radio</title>
<style>
 body{background:#0B0E14;color:#CBD6E6;font:12px ui-monospace,Consolas,monospace;margin:0;padding:18px}
 h1{font-size:12px;letter-spacing:.18em;color:#6B7A90;font-weight:500;margin:0 0 14px}
 .r{display:flex;justify-content:space-between;padding:5px 0;border-bottom:1px solid rgba(255,255,255,.05)}
 .k{color:#6B7A90}.v{color:#CBD6E6}.on{color:#3DDC91}.bad{color:#E05B5B}
 .n{margin-top:14px;color:#46536B;line-height:1.5;font-size:11px}
 .ub{margin:12px 0;padding:10px;background:#3A2A12;border:1px solid #E0A33E;color:#E0A33E;cursor:pointer;text-align:center}
 .sec{margin:16px 0 6px;color:#6B7A90;letter-spacing:.18em;font-size:10px}
 .wl{display:flex;justify-content:space-between;color:#6B7A90;font-size:10px;margin-top:8px}
 .wave,.mod{display:block;width:100%;background:#070A0F;border:1px solid rgba(255,255,255,.06);margin-top:3px}
 .btn{float:right;color:#3DDC91;border:1px solid #3DDC91;padding:1px 8px;cursor:pointer;letter-spacing:0}
 .tr{margin-top:6px;padding:8px;background:#070A0F;border:1px solid rgba(255,255,255,.06);
     color:#9FB0C8;line-height:1.5;min-height:46px;max-height:150px;overflow:auto;font-size:11px}
 .cf{color:#6B7A90}
 .sel{background:#0B0E14;color:#CBD6E6;border:1px solid rgba(255,255,255,.15);
      font:11px ui-monospace,Consolas,monospace;max-width:60%}
</style></head><body>
<h1>AMBIENT — MEDIA ENDPOINT</h1>
<div class="r"><span class="k">state</span><span class="v" id="s">starting</span></div>
<div class="r"><span class="k">room</span><span class="v" id="r">—</span></div>
<div class="r"><span class="k">microphone</span><span class="v" id="m">—</span></div>
<div class="r"><span class="k">in the room</span><span class="v" id="p">—</span></div>
<div class="r"><span class="k">mic permission</span><span class="v" id="perm">—</span></div>
<div class="r"><span class="k">input device</span><span class="v" id="dev">—</span></div>
<div class="r"><span class="k">output device</span><span class="v" id="out">—</span></div>
<div class="r"><span class="k">send audio to</span><select id="sink" class="sel"><option>default</option></select></div>
<div class="r"><span class="k">publishing</span><span class="v" id="pub">—</span></div>
<div class="r"><span class="k">subscribed</span><span class="v" id="sub">—</span></div>
<div class="r"><span class="k">rtp out / in</span><span class="v" id="rtp">—</span></div>
<div class="r"><span class="k">level in / out</span><span class="v" id="lvl">—</span></div>
<div class="r"><span class="k">ice</span><span class="v" id="ice">—</span></div>
<div id="unblock" class="ub" style="display:none">▶ CLICK ANYWHERE TO ENABLE AUDIO — the browser refused to start it</div>
<div class="sec">VOICE</div>
<div class="wl"><span>you</span><span id="lin">—</span></div>
<canvas id="wyou" class="wave" width="640" height="70"></canvas>
<canvas id="myou" class="mod" width="640" height="38"></canvas>
<div class="wl"><span>caller</span><span id="lout">—</span></div>
<canvas id="wthem" class="wave" width="640" height="70"></canvas>
<canvas id="mthem" class="mod" width="640" height="38"></canvas>
<div class="sec">RECORDING <span id="recbtn" class="btn">arm</span></div>
<div id="recst" class="tr">off — nothing is recorded unless armed. A recording captures BOTH voices and is written to this machine’s own storage, not the browser’s downloads.</div>
<div class="sec">TRANSCRIPT <span id="trbtn" class="btn">start</span></div>
<div id="tr" class="tr">off — your microphone is transcribed by the browser’s speech service, which sends audio to the browser vendor. Nothing starts it but this button.</div>
<div id="sinks"></div>
<div class="n">This window is the machine's radio, not its interface. It carries real
audio to the same room an Ambient handset joins. Every control lives in the
Ambient shell; there is nothing to press here. Closing this window disconnects
the call.</div>
<script src="__SDK__"></script>
<script>
var LKC = window.LivekitClient || window.LiveKitClient || null;
var room = null, applied = -1, appliedDtmf = -1, st = 'idle', err = '', det = '';
var attached = {}, note = '', micPerm = 'unknown', micLabel = '', spkLabel = '';
var stats = {packetsSent:0, packetsReceived:0, bytesSent:0, bytesReceived:0,
             inputLevel:0, outputLevel:0, ice:''};
// Peaks since joining. Instantaneous levels are useless for an assertion --
// both ends are silent between words -- so the claim 'this call has carried
// sound' rests on these.
var peakIn = 0, peakOut = 0;
var actx = null, anYou = null, anThem = null, modYou = [], modThem = [];
var recog = null, recogOn = false, transcript = [];
var recDest = null, recorder = null, recChunks = [], recArmed = false, recName = '';

async function readDevices(){
  // The permission RECORD, not a guess. 'granted' with no device is a
  // different fault from 'denied', and they need different answers.
  try{ if(navigator.permissions){ var pm = await navigator.permissions.query({name:'microphone'}); micPerm = pm.state; } }
  catch(e){ micPerm = 'unknown'; }
  try{
    var devs = await navigator.mediaDevices.enumerateDevices();
    var ins = devs.filter(function(d){return d.kind==='audioinput';});
    var outs = devs.filter(function(d){return d.kind==='audiooutput';});
    // Prefer the label of the track actually opened over the first device
    // in the list: they are frequently not the same device.
    if(room && room.localParticipant){
      var m = room.localParticipant.audioTrackPublications;
      var pubs = m ? Array.from(m.values()) : [];
      var t = (pubs.length && pubs[0].track) ? pubs[0].track.mediaStreamTrack : null;
      if(t && t.label) micLabel = t.label;
    }
    // Labels are empty until permission is granted; that emptiness is itself
    // the signal, so it is reported rather than papered over.
    if(!micLabel && ins.length) micLabel = ins[0].label || ('audioinput x' + ins.length);
    spkLabel = outs.length ? (outs[0].label || ('audiooutput x' + outs.length)) : 'default (browser will not say)';
    // WHICH SPEAKER. A call routed to a monitor's audio output is a call
    // nobody hears, and the browser's 'default' is whatever Windows last
    // decided -- which on this machine was the display, not the headset.
    // The machine must be able to say where its telephone speaks.
    var sel = document.getElementById('sink');
    if(sel && outs.length && sel.options.length !== outs.length + 1){
      var keep = sel.value;
      sel.innerHTML = '<option value="">default</option>';
      outs.forEach(function(d){
        var o = document.createElement('option');
        o.value = d.deviceId; o.textContent = d.label || d.deviceId.slice(0,12);
        sel.appendChild(o);
      });
      if(keep) sel.value = keep;
    }
  }catch(e){ note = 'device enumeration failed: ' + e.message; }
}

async function primeMic(){
  // ASK NOW, NOT WHEN A CALL ARRIVES. The page only touched the microphone
  // at join time, so the browser's permission prompt appeared while a
  // caller was already ringing -- exactly what opening this window early
  // was meant to prevent. A prompt answered in a quiet room is a prompt
  // answered; one thrown up mid-call is a missed call.
  //
  // It also buys the real device LABELS: enumerateDevices returns empty
  // names until permission is granted, which is why this window could only
  // report 'audioinput x1' rather than naming the microphone it would use.
  try{
    var s = await navigator.mediaDevices.getUserMedia({audio:true});
    var t = s.getAudioTracks()[0];
    if(t && t.label) micLabel = t.label;
    // Released immediately. Holding the device open between calls would
    // show a recording indicator on the machine for no reason, and on some
    // systems would lock the microphone away from everything else.
    s.getTracks().forEach(function(x){ x.stop(); });
  }catch(e){
    note = 'microphone refused: ' + (e && e.message ? e.message : e);
  }
  await readDevices();
  report();
}

function analyserFor(stream){
  // A Web Audio analyser tapped off the same MediaStream the call uses, so
  // the waveform is the audio actually being carried rather than a second
  // capture that could differ from it.
  try{
    if(!actx) actx = new (window.AudioContext||window.webkitAudioContext)();
    var src = actx.createMediaStreamSource(stream);
    var an = actx.createAnalyser();
    an.fftSize = 1024; an.smoothingTimeConstant = 0.6;
    src.connect(an);
    // Both directions are also fed into ONE mix. A recording of a call that
    // held only one side would be worse than none: it would look like a
    // record of the conversation while missing half of what was said.
    if(!recDest) recDest = actx.createMediaStreamDestination();
    try{ src.connect(recDest); }catch(e){}
    return an;
  }catch(e){ note = 'analyser failed: ' + e.message; return null; }
}

function drawWave(canvas, an, colour){
  var c = canvas.getContext('2d'), w = canvas.width, h = canvas.height;
  c.clearRect(0,0,w,h);
  c.strokeStyle = 'rgba(255,255,255,.07)'; c.beginPath();
  c.moveTo(0,h/2); c.lineTo(w,h/2); c.stroke();
  if(!an) return 0;
  var buf = new Uint8Array(an.fftSize);
  an.getByteTimeDomainData(buf);
  c.strokeStyle = colour; c.lineWidth = 1.2; c.beginPath();
  var sum = 0;
  for(var i=0;i<buf.length;i++){
    var v = (buf[i]-128)/128;
    sum += v*v;
    var x = i/buf.length*w, y = h/2 + v*(h/2-2);
    if(i===0) c.moveTo(x,y); else c.lineTo(x,y);
  }
  c.stroke();
  return Math.sqrt(sum/buf.length);   // RMS of this frame
}

function drawMod(canvas, hist, colour){
  // The modulation curve: RMS over time. A waveform shows whether there is
  // signal; this shows the SHAPE of speech -- syllables, pauses, whether a
  // voice is clipping or trailing off -- which is what tells you a line is
  // carrying talk rather than noise.
  var c = canvas.getContext('2d'), w = canvas.width, h = canvas.height;
  c.clearRect(0,0,w,h);
  c.fillStyle = 'rgba(255,255,255,.04)'; c.fillRect(0,h-1,w,1);
  if(!hist.length) return;
  c.strokeStyle = colour; c.lineWidth = 1.4; c.beginPath();
  for(var i=0;i<hist.length;i++){
    var x = i/(hist.length-1||1)*w;
    var y = h - Math.min(1, hist[i]*4) * (h-3);
    if(i===0) c.moveTo(x,y); else c.lineTo(x,y);
  }
  c.stroke();
}

function frame(){
  var a = drawWave(document.getElementById('wyou'), anYou, '#3DDC91');
  var b = drawWave(document.getElementById('wthem'), anThem, '#20A6F4');
  modYou.push(a); if(modYou.length>240) modYou.shift();
  modThem.push(b); if(modThem.length>240) modThem.shift();
  drawMod(document.getElementById('myou'), modYou, '#3DDC91');
  drawMod(document.getElementById('mthem'), modThem, '#20A6F4');
  document.getElementById('lin').textContent = 'rms ' + a.toFixed(3);
  document.getElementById('lout').textContent = 'rms ' + b.toFixed(3);
  requestAnimationFrame(frame);
}
requestAnimationFrame(frame);

function recStatus(t){ document.getElementById('recst').textContent = t; }

function startRecording(){
  if(!recDest || recorder) return;
  try{
    var types = ['audio/webm;codecs=opus','audio/webm','audio/ogg;codecs=opus'];
    var mime = '';
    for(var i=0;i<types.length;i++){
      if(window.MediaRecorder && MediaRecorder.isTypeSupported(types[i])){ mime = types[i]; break; }
    }
    if(!mime){ recStatus('this browser cannot record'); return; }
    // Each recording files only what was said while it ran.
    recChunks = []; transcript = [];
    recName = 'call-' + new Date().toISOString().replace(/[:.]/g,'-').slice(0,19);
    recorder = new MediaRecorder(recDest.stream, {mimeType: mime});
    recorder.ondataavailable = function(e){ if(e.data && e.data.size) recChunks.push(e.data); };
    recorder.onstop = uploadArtefacts;
    // A timeslice, so a crash mid-call still leaves most of the audio in
    // hand rather than one buffer that is lost entire.
    recorder.start(2000);
    recStatus('recording — ' + recName);
  }catch(e){ recStatus('recorder failed: ' + e.message); recorder = null; }
}

function stopRecording(){
  if(!recorder) return;
  try{ recorder.stop(); }catch(e){}
  recorder = null;
}

async function uploadArtefacts(){
  if(!recChunks.length){ recStatus('armed — nothing was captured'); return; }
  var blob = new Blob(recChunks, {type:'audio/webm'});
  recChunks = [];
  try{
    var r = await fetch('/recording?name=' + encodeURIComponent(recName), {method:'POST', body:blob});
    var j = await r.json();
    // The transcript is filed WITH the audio, under the same name. A
    // transcript that cannot be matched to the recording it came from is a
    // page of text nobody can check.
    if(transcript.length){
      var txt = transcript.map(function(x){
        return x.t + '  [confidence ' + Math.round((x.c||0)*100) + '%]';
      }).join('\n');
      await fetch('/transcript?name=' + encodeURIComponent(recName),
                  {method:'POST', body: txt});
    }
    recStatus(j.ok ? ('saved — ' + j.path + (transcript.length ? ' (+ transcript)' : ''))
                   : ('save refused: ' + (j.error||'unknown')));
  }catch(e){ recStatus('upload failed: ' + e.message); }
}

document.getElementById('recbtn').addEventListener('click', function(ev){
  ev.stopPropagation();
  recArmed = !recArmed;
  document.getElementById('recbtn').textContent = recArmed ? 'disarm' : 'arm';
  if(recArmed){
    recStatus(room ? 'recording this call' : 'armed — recording starts when a call connects');
    if(room) startRecording();
  } else {
    stopRecording();
    recStatus('off — nothing is recorded unless armed');
  }
});

function startTranscript(){
  var SR = window.SpeechRecognition || window.webkitSpeechRecognition;
  if(!SR){ document.getElementById('tr').textContent = 'this browser has no speech recognition'; return; }
  recog = new SR();
  recog.continuous = true; recog.interimResults = true; recog.lang = 'en-US';
  recog.onresult = function(ev){
    for(var i=ev.resultIndex;i<ev.results.length;i++){
      var r = ev.results[i];
      if(r.isFinal){
        // Confidence is the point of showing this at all: it is a rough but
        // real measure of how intelligible the audio was, which a waveform
        // cannot tell you.
        transcript.push({t:r[0].transcript.trim(), c:r[0].confidence});
        if(transcript.length>40) transcript.shift();
      }
    }
    var el = document.getElementById('tr');
    el.innerHTML = transcript.map(function(x){
      return x.t + ' <span class=cf>[' + Math.round((x.c||0)*100) + '%]</span>';
    }).join('<br>') || 'listening…';
    el.scrollTop = el.scrollHeight;
  };
  recog.onerror = function(e){ document.getElementById('tr').textContent = 'speech error: ' + e.error; };
  recog.onend = function(){ if(recogOn){ try{ recog.start(); }catch(e){} } };
  try{ recog.start(); recogOn = true; document.getElementById('trbtn').textContent = 'stop';
       document.getElementById('tr').textContent = 'listening…'; }
  catch(e){ document.getElementById('tr').textContent = 'could not start: ' + e.message; }
}

document.getElementById('trbtn').addEventListener('click', function(){
  if(recogOn){ recogOn = false; try{ recog.stop(); }catch(e){}
               document.getElementById('trbtn').textContent = 'start'; }
  else startTranscript();
});

async function applySink(){
  // setSinkId is per-element, so every attached track has to be moved --
  // and it only exists on Chromium. Where it does not, the page says so
  // rather than showing a control that silently does nothing.
  var id = document.getElementById('sink').value || '';
  var any = false;
  for(var k in attached){
    var el = attached[k];
    if(el && el.setSinkId){
      try{ await el.setSinkId(id); any = true; }
      catch(e){ note = 'could not move audio: ' + e.message; }
    }
  }
  if(!any && Object.keys(attached).length){ note = 'this browser cannot choose an output device'; }
  report();
}
document.getElementById('sink').addEventListener('change', applySink);

async function readStats(){
  if(!room || !room.engine) return;
  var pcs = [];
  try{
    var e = room.engine;
    var pub = e.pcManager ? e.pcManager.publisher : e.publisher;
    var sub = e.pcManager ? e.pcManager.subscriber : e.subscriber;
    if(pub && pub._pc) pcs.push(pub._pc);
    if(sub && sub._pc) pcs.push(sub._pc);
  }catch(e){}
  var next = {packetsSent:0, packetsReceived:0, bytesSent:0, bytesReceived:0,
              inputLevel:0, outputLevel:0, ice:stats.ice};
  for(var i=0;i<pcs.length;i++){
    var pc = pcs[i];
    next.ice = pc.iceConnectionState || next.ice;
    try{
      var rep = await pc.getStats();
      rep.forEach(function(r){
        if(r.type==='outbound-rtp' && r.kind==='audio'){
          next.packetsSent += r.packetsSent||0; next.bytesSent += r.bytesSent||0;
        }
        if(r.type==='inbound-rtp' && r.kind==='audio'){
          next.packetsReceived += r.packetsReceived||0; next.bytesReceived += r.bytesReceived||0;
          if(r.audioLevel!==undefined) next.outputLevel = Math.max(next.outputLevel, r.audioLevel);
        }
        // audioLevel is the only thing separating a live microphone from a
        // dead one: silence is still encoded and still sends packets.
        if(r.type==='media-source' && r.kind==='audio' && r.audioLevel!==undefined){
          next.inputLevel = Math.max(next.inputLevel, r.audioLevel);
        }
      });
    }catch(e){}
  }
  peakIn = Math.max(peakIn, next.inputLevel);
  peakOut = Math.max(peakOut, next.outputLevel);
  stats = next;
}

function el(i){return document.getElementById(i);}
function paint(peers){
  el('s').textContent = st; el('s').className = 'v ' + (st==='connected'?'on':(st==='failed'?'bad':''));
  el('r').textContent = (room && room.name) || '—';
  el('m').textContent = room ? (room.localParticipant.isMicrophoneEnabled ? 'live' : 'muted') : '—';
  el('p').textContent = peers && peers.length ? peers.map(function(p){return p.name;}).join(', ') : 'nobody yet';
  el('perm').textContent = micPerm;
  el('perm').className = 'v ' + (micPerm==='granted'?'on':(micPerm==='denied'?'bad':''));
  el('dev').textContent = micLabel || '—';
  el('out').textContent = spkLabel || '—';
  var pubbing = !!(room && room.localParticipant && room.localParticipant.isMicrophoneEnabled);
  el('pub').textContent = pubbing ? 'yes' : 'no';
  el('pub').className = 'v ' + (pubbing?'on':'bad');
  var nsub = Object.keys(attached).length;
  el('sub').textContent = String(nsub);
  el('sub').className = 'v ' + (nsub?'on':'');
  el('rtp').textContent = stats.packetsSent + ' / ' + stats.packetsReceived;
  el('lvl').textContent = Math.round(stats.inputLevel*100) + '% / ' + Math.round(stats.outputLevel*100) + '%';
  el('ice').textContent = stats.ice || '—';
}
function peerList(){
  if(!room) return [];
  var out = [];
  room.remoteParticipants.forEach(function(p){
    out.push({identity:p.identity, name:p.name||p.identity, speaking:!!p.isSpeaking});
  });
  return out;
}
function report(){
  var peers = peerList();
  paint(peers);
  var body = JSON.stringify({seq:applied, state:st, mic: room ? !!room.localParticipant.isMicrophoneEnabled : false,
                             peers:peers, error:err, detail:det,
                             diag:{micPermission:micPerm, micLabel:micLabel, speakerLabel:spkLabel,
                                   publishing: !!(room && room.localParticipant && room.localParticipant.isMicrophoneEnabled),
                                   subscribed: Object.keys(attached).length,
                                   packetsSent:stats.packetsSent, packetsReceived:stats.packetsReceived,
                                   bytesSent:stats.bytesSent, bytesReceived:stats.bytesReceived,
                                   inputLevel:stats.inputLevel, outputLevel:stats.outputLevel,
                                   peakInputLevel:peakIn, peakOutputLevel:peakOut,
                                   ice:stats.ice, note:note,
                                   speakerChosen: (function(){ var s=document.getElementById('sink');
                                     return s && s.selectedIndex>0 ? s.options[s.selectedIndex].textContent : ''; })()}});
  fetch('/state',{method:'POST',body:body}).catch(function(){});
}
async function joinRoom(d){
  if(!LKC){ st='failed'; err='no_sdk'; det='the LiveKit client did not load'; report(); return; }
  try{
    st='connecting'; err=''; det=''; peakIn = 0; peakOut = 0; report();
    room = new LKC.Room({adaptiveStream:false, dynacast:false});
    room.on(LKC.RoomEvent.ParticipantConnected, report);
    room.on(LKC.RoomEvent.ParticipantDisconnected, report);
    room.on(LKC.RoomEvent.ActiveSpeakersChanged, report);
    room.on(LKC.RoomEvent.Disconnected, function(){ st='closed'; report(); });
    // BROWSERS REFUSE TO PLAY AUDIO A PERSON DID NOT ASK FOR. On a real
    // answered call the caller's track was subscribed and attached and
    // still produced silence, because play() was blocked for want of a
    // gesture -- and only the note in the diagnostics said so. LiveKit
    // exposes startAudio() for exactly this; it needs one click.
    room.on(LKC.RoomEvent.AudioPlaybackStatusChanged, function(){
      var blocked = room && !room.canPlaybackAudio;
      document.getElementById('unblock').style.display = blocked ? 'block' : 'none';
      note = blocked ? 'audio playback blocked by the browser -- click the window' : '';
      report();
    });
    // THE CALLER IS ONLY AUDIBLE IF THE TRACK IS ATTACHED. Subscribing is
    // not hearing: LiveKit hands over a MediaStreamTrack and it plays
    // nothing until it is attached to an element in the document. This page
    // reported 'connected' with the caller listed and produced silence,
    // which is the most misleading state a telephone can be in.
    room.on(LKC.RoomEvent.TrackSubscribed, function(track, pub, participant){
      if(track.kind !== 'audio') return;
      var a = track.attach();
      a.autoplay = true; a.setAttribute('playsinline','');
      document.getElementById('sinks').appendChild(a);
      // Autoplay policy can refuse to start audio without a gesture. If it
      // does, SAY so: a blocked element is indistinguishable from a dead
      // call to anyone listening.
      var pr = a.play();
      if(pr && pr.catch) pr.catch(function(e){
        note = 'autoplay blocked: ' + e.message;
        document.getElementById('unblock').style.display = 'block';
        report();
      });
      anThem = analyserFor(new MediaStream([track.mediaStreamTrack]));
      attached[participant.identity] = a;
      // A track that arrives after a choice was made must follow it.
      applySink();
      report();
    });
    room.on(LKC.RoomEvent.TrackUnsubscribed, function(track, pub, participant){
      try{ track.detach().forEach(function(x){ x.remove(); }); }catch(e){}
      delete attached[participant.identity];
      report();
    });
    await room.connect(d.url, d.token);
    await room.localParticipant.setMicrophoneEnabled(!!d.mic);
    try{
      var m = room.localParticipant.audioTrackPublications;
      var pubs = m ? Array.from(m.values()) : [];
      if(pubs.length && pubs[0].track){
        anYou = analyserFor(new MediaStream([pubs[0].track.mediaStreamTrack]));
      }
    }catch(e){}
    await readDevices();
    if(recArmed) startRecording();
    st='connected'; report();
  }catch(e){
    st='failed'; err='connect_failed'; det=String(e && e.message ? e.message : e);
    room=null; report();
  }
}
async function leaveRoom(){
  // Stopped BEFORE the disconnect, so the final chunks are flushed while
  // the tracks still exist.
  stopRecording();
  var r = room; room = null; st='closed';
  if(r){ try{ await r.disconnect(); }catch(e){} }
  // Detach every element. Left behind, they keep a track alive and the next
  // call inherits an audio sink nobody is watching.
  Object.keys(attached).forEach(function(k){ try{ attached[k].remove(); }catch(e){} });
  attached = {}; note = '';
  stats = {packetsSent:0, packetsReceived:0, bytesSent:0, bytesReceived:0,
           inputLevel:0, outputLevel:0, ice:''};
  // The peaks are the RECORD of the call that just ended, so they survive it.
  // Clearing them on leave destroyed the evidence at the exact moment it
  // became useful: the call finishes, and the only proof of what it carried
  // is wiped before anyone can read it. They are reset when the NEXT call
  // starts, not when this one stops.
  anYou = null; anThem = null; modYou = []; modThem = [];
  document.getElementById('unblock').style.display = 'none';
  report();
}
async function tick(){
  var d;
  try{ d = await (await fetch('/poll')).json(); }
  catch(e){ return; }
  if(d.seq !== applied){
    applied = d.seq;
    if(d.want === 'joined' && !room && d.token){ await joinRoom(d); }
    else if(d.want === 'idle' && room){ await leaveRoom(); }
    else if(room){
      try{ await room.localParticipant.setMicrophoneEnabled(!!d.mic); }catch(e){}
      report();
    }
  }
  if(room && d.dtmfSeq !== appliedDtmf && d.dtmf){
    appliedDtmf = d.dtmfSeq;
    try{ await room.localParticipant.publishDtmf(dtmfCode(d.dtmf), d.dtmf); }catch(e){}
  }
}
function dtmfCode(c){
  var map = {'0':0,'1':1,'2':2,'3':3,'4':4,'5':5,'6':6,'7':7,'8':8,'9':9,'*':10,'#':11};
  return map[c] === undefined ? 0 : map[c];
}
// Any click anywhere counts as the gesture the browser wants.
document.addEventListener('click', async function(){
  if(actx && actx.state === 'suspended'){ try{ await actx.resume(); }catch(e){} }
  if(room){
    try{ await room.startAudio();
         document.getElementById('unblock').style.display = 'none';
         note = ''; report(); }catch(e){}
  }
});
window.addEventListener('beforeunload', function(){ if(room){ try{ room.disconnect(); }catch(e){} } });
setInterval(tick, 300);
// Stats on their own slower cadence: getStats is not free, and one second
// is plenty to notice that audio has stopped flowing.
setInterval(function(){ readStats().then(report); }, 1000);
// Devices first so something is on screen immediately, then the prompt.
readDevices().then(report).then(primeMic);
</script></body></html>"""
    }
}

/** Escapes [s] for a JSON string literal written by hand. */
internal fun jsonEscape(s: String): String = buildString {
    for (c in s) when {
        c == '"' -> append("\\\"")
        c == '\\' -> append("\\\\")
        c == '\n' -> append("\\n")
        c == '\r' -> append("\\r")
        c == '\t' -> append("\\t")
        c < ' ' -> append("\\u%04x".format(c.code))
        else -> append(c)
    }
}

/**
 * A file name that stays inside the recordings folder: only letters, digits, `-` and `_` are
 * kept (so no separators and no `..`), capped in length, and never empty.
 */
internal fun String.safeArtefactName(): String =
    filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(80).ifEmpty { "artefact" }
