/*
 * Reports the host CPU as compute slot C0. The JVM's available-processor count serves both as the
 * health signal and as the logical processor figure. attach sets ATTACHING and then ONLINE or
 * PROVIDER_ERROR, depending on healthCheck, and detach always sets DETACHED. measure reads the
 * count again on each call and does not consult state.
 */
package com.daldavex.mobile.runtime

import java.lang.management.ManagementFactory

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Wraps the host CPU as C0. */
class DesktopComputeProvider : MscanProvider {
    override val providerId = "C0"
    override val providerName = "host CPU through Mobile eVM C0 provider"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.COMPUTE
    override val isOptional = false

    /**
     * Only attach and detach change this value, and the state getter exposes it.
     */
    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        return if (healthCheck()) { current = ProviderState.ONLINE; true }
        else { current = ProviderState.PROVIDER_ERROR; false }
    }

    override fun detach(): Boolean { current = ProviderState.DETACHED; return true }
    override fun healthCheck(): Boolean = Runtime.getRuntime().availableProcessors() > 0

    override fun measure(): JsonObject {
        val logical = Runtime.getRuntime().availableProcessors()
        val os = ManagementFactory.getOperatingSystemMXBean()
        return buildJsonObject {
            put("slot", "C0")
            put("provider_count", if (logical > 0) 1 else 0)
            put("state", if (logical > 0) ProviderState.ONLINE.wire else "UNAVAILABLE")
            // Prefers the PROCESSOR_IDENTIFIER environment variable, then the OS bean's
            // architecture, then UNKNOWN.
            put("cpu_identity", System.getenv("PROCESSOR_IDENTIFIER") ?: os.arch ?: "UNKNOWN")
            // Physical topology and NUMA figures are not read, so they are reported as the string
            // UNKNOWN.
            put("physical_processors", "UNKNOWN")
            put("physical_cores", "UNKNOWN")
            put("logical_processors", logical)
            put("numa_nodes", "UNKNOWN")
            put("active_executions", 0)
            put("completed_executions", 0)
            put("queue_depth", 0)
            put("provider", providerName)
        }
    }
}
