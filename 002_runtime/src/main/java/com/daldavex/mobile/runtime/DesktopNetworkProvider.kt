/*
 * Reports non-loopback network interfaces for slot N0, both as a lifecycle state and as a JSON
 * snapshot. attach runs healthCheck and sets the state to ONLINE or DEGRADED; detach sets it to
 * DETACHED. measure enumerates the interfaces again and works out its own state string, without
 * reading or changing the lifecycle state. Each call to an interface property is wrapped
 * separately, so one failing interface does not break the snapshot.
 */
package com.daldavex.mobile.runtime

import java.net.NetworkInterface
import java.util.Collections
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * N0 — JVM network-interface provider.
 *
 * MSCAN slot `N0`. Enumerates non-loopback `java.net.NetworkInterface`
 * entries and reports Up/Down with their hardware addresses. Byte rates,
 * latency, reachability, gateway and DNS are `UNKNOWN` on the JVM runtime.
 * Availability is derived from whether any non-loopback interface is UP.
 */
class DesktopNetworkProvider : MscanProvider {

    /**
     * Starts as UNATTACHED; only attach and detach change it.
     */
    private var current: ProviderState = ProviderState.UNATTACHED

    override val providerId = "N0"
    override val providerName = "JVM NetworkInterface enumeration"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.NETWORK
    override val state: ProviderState get() = current

    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        val ok = healthCheck()
        // A failed check leaves the provider DEGRADED rather than detached, and attach returns the
        // same result.
        current = if (ok) ProviderState.ONLINE else ProviderState.DEGRADED
        return ok
    }

    override fun detach(): Boolean {
        current = ProviderState.DETACHED
        return true
    }

    override fun healthCheck(): Boolean = try {
        // Any exception during enumeration is reported as unhealthy instead of being thrown.
        Collections.list(NetworkInterface.getNetworkInterfaces()).any { it.isUp && !it.isLoopback }
    } catch (_: Exception) {
        false
    }

    override fun measure(): JsonObject {
        val ifaces = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { !it.isLoopback }
        } catch (_: Exception) {
            emptyList()
        }
        // isUp can throw; such an interface is counted as down.
        val anyUp = ifaces.any { runCatching { it.isUp }.getOrDefault(false) }
        return buildJsonObject {
            put("slot", "N0")
            put("provider_count", ifaces.size)
            put(
                "state",
                when {
                    anyUp -> ProviderState.ONLINE.wire
                    ifaces.isEmpty() -> "UNAVAILABLE"
                    else -> ProviderState.DEGRADED.wire
                },
            )
            put(
                "interfaces",
                buildJsonArray {
                    ifaces.forEach { nif ->
                        add(
                            buildJsonObject {
                                put("Name", nif.name)
                                put("InterfaceDescription", nif.displayName ?: "UNKNOWN")
                                put("Status", if (runCatching { nif.isUp }.getOrDefault(false)) "Up" else "Down")
                                val macHex = runCatching {
                                    // Each byte becomes two uppercase hex digits, joined by
                                    // dashes, so the bytes 0x0A and 0xFF give "0A-FF". If there is
                                    // no hardware address or the lookup throws, the value is null
                                    // and becomes UNKNOWN.
                                    nif.hardwareAddress?.joinToString("-") { b -> "%02X".format(b) }
                                }.getOrNull()
                                put("MacAddress", macHex ?: "UNKNOWN")
                                put("ifIndex", nif.index)
                            },
                        )
                    }
                },
            )
            put("rx_bytes", UNKNOWN)
            put("tx_bytes", UNKNOWN)
            put("latency_ms", UNKNOWN)
            put("reachability", UNKNOWN)
            put("gateway", UNKNOWN)
            put("dns", UNKNOWN)
            // When no interface was found, the provider name is replaced by the same UNAVAILABLE
            // marker used for the state.
            put("provider", if (ifaces.isEmpty()) "UNAVAILABLE" else providerName)
        }
    }

    companion object {
        /**
         * Fills every field the JVM runtime cannot measure.
         */
        private const val UNKNOWN = "UNKNOWN"
    }
}
