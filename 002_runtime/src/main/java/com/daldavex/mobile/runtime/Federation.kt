package com.daldavex.mobile.runtime

/**
 * Read-only federation discovery between this mobile APK's eVM1 and a desktop AmbientMachineApi
 * peer.
 *
 * This is a *client* of a desktop peer's HTTP API. It parses `/api/hello` and
 * checks for the `AmbientMachineApi` signature. No writes.
 */
class Federation(
    private val probe: NetworkProbe,
    /** The desktop AmbientMachineApi endpoint. */
    val ambientEndpoint: String = "http://127.0.0.1:8801",
    /** The Action Bus endpoint. */
    val actionBusUrl: String = "http://127.0.0.1:8792",
) {
    data class PeerStatus(
        val connected: Boolean,
        val state: String,
        val endpoint: String,
        val detail: String,
        val latencyMs: Long?,
        val peer: String?,
    )

    /** Probe the AmbientMachineApi peer. Returns connected/discovered/unavailable. */
    suspend fun probeAmbientNetwork(): PeerStatus {
        /**
         * The handshake probe uses a fixed 2000 ms timeout, unlike probeActionBus, whose timeout
         * is a parameter.
         */
        val r = probe.get("$ambientEndpoint/api/hello", timeoutMs = 2000)
        /**
         * Unreachable gives null latency because no response was timed; reachable results keep
         * latency even when the handshake fails.
         */
        if (!r.reachable) {
            return PeerStatus(
                connected = false,
                state = "UNAVAILABLE",
                endpoint = ambientEndpoint,
                detail = r.error ?: "no route to $ambientEndpoint",
                latencyMs = null,
                peer = null,
            )
        }
        /**
         * A reachable peer without a 200 status and the signature in the body is only DISCOVERED,
         * so any other HTTP server on this port never counts as connected.
         */
        if (r.status != 200 || r.body == null || !r.body.contains(AVM1_SIGNATURE)) {
            return PeerStatus(
                connected = false,
                state = DISCOVERED,
                endpoint = ambientEndpoint,
                detail = "HTTP ${r.status} from $ambientEndpoint, but no $AVM1_SIGNATURE handshake",
                latencyMs = r.latencyMs,
                peer = null,
            )
        }
        /**
         * The substring check does not require a machine field; detail falls back to "(unnamed)"
         * while peer stays null.
         */
        val peerId = jsonField(r.body, "machine") ?: "(unnamed)"
        return PeerStatus(
            connected = true,
            state = CONNECTED,
            endpoint = ambientEndpoint,
            detail = "AmbientMachineApi peer $peerId",
            latencyMs = r.latencyMs,
            peer = jsonField(r.body, "machine"),
        )
    }

    /**
     * Probe the Action Bus peer.
     *
     * Hits `/v1/health` on the configurable Action Bus URL and looks for the `evm-action-bus`
     * signature, same gate as the eVM1 handshake — HTTP 200 alone isn't accepted as a
     * handshake, the body has to carry `evm-action-bus`.
     *
     * Separate from [probeAmbientNetwork] so a client can call whichever peer(s) it wants and
     * so degradation is independent: AmbientMachineApi unreachable does NOT mark the Action Bus
     * as unavailable, and vice versa.
     */
    suspend fun probeActionBus(timeoutMs: Long = BUS_REFRESH_TIMEOUT): PeerStatus {
        // Callers choose the timeout, e.g. BUS_BOOT_TIMEOUT (1200 ms) to keep boot short or
        // BUS_REFRESH_TIMEOUT (5000 ms) for refresh.
        val r = probe.get("$actionBusUrl/v1/health", timeoutMs = timeoutMs)
        if (!r.reachable) {
            return PeerStatus(
                connected = false,
                state = "UNAVAILABLE",
                endpoint = actionBusUrl,
                detail = r.error ?: "no route to $actionBusUrl",
                latencyMs = null,
                peer = null,
            )
        }
        // Same gate as the eVM1 handshake: status 200 and body containing evm-action-bus,
        // otherwise DISCOVERED.
        if (r.status != 200 || r.body == null || !r.body.contains(BUS_SIGNATURE)) {
            return PeerStatus(
                connected = false,
                state = DISCOVERED,
                endpoint = actionBusUrl,
                detail = "HTTP ${r.status} from $actionBusUrl/v1/health, but no $BUS_SIGNATURE handshake",
                latencyMs = r.latencyMs,
                peer = null,
            )
        }
        // Without an enum_id field the detail reads "peer" while the peer property is null.
        val peerId = jsonField(r.body, "enum_id") ?: "peer"
        return PeerStatus(
            connected = true,
            state = CONNECTED,
            endpoint = actionBusUrl,
            detail = "$BUS_SIGNATURE, $peerId",
            latencyMs = r.latencyMs,
            peer = jsonField(r.body, "enum_id"),
        )
    }

    companion object {
        /** Default desktop AmbientMachineApi endpoint. */
        const val DEFAULT_AVM1: String = "http://127.0.0.1:8801"
        /** Default Action Bus endpoint. */
        const val DEFAULT_ACTION_BUS: String = "http://127.0.0.1:8792"
        /**
         * These strings are the state values callers compare against; UNAVAILABLE is written
         * inline at each use.
         */
        const val CONNECTED = "CONNECTED"
        const val DISCOVERED = "DISCOVERED"

        /** Required eVM1 identity string. */
        private const val AVM1_SIGNATURE = "AmbientMachineApi"
        /** Required Action Bus identity string in the `/v1/health` body. */
        private const val BUS_SIGNATURE = "evm-action-bus"
        /** Action Bus probe timeout for the boot path, in milliseconds. */
        const val BUS_BOOT_TIMEOUT: Long = 1200
        /** Action Bus probe timeout for the periodic refresh path, in milliseconds. */
        const val BUS_REFRESH_TIMEOUT: Long = 5000
    }
}

/** Extracts a string value for `"<field>"` from compact JSON. */
fun jsonField(body: String?, field: String): String? {
    if (body == null) return null
    val key = "\"$field\""
    val i = body.indexOf(key).takeIf { it >= 0 } ?: return null
    var j = i + key.length
    // Skips spaces, tabs and colons in any order, so both "key": "v" and "key":"v" reach the
    // opening quote.
    while (j < body.length && (body[j] == ' ' || body[j] == ':' || body[j] == '\t')) j++
    if (j >= body.length || body[j] != '"') return null
    val e = body.indexOf('"', j + 1)
    // Escaped quotes are not handled, and an empty value ("") yields null.
    return if (e > j + 1) body.substring(j + 1, e) else null
}
