/*
 * Reports host physical memory as slot M0 through the com.sun.management OS bean. attach runs
 * healthCheck, which needs a bean whose total size is positive, and sets ONLINE or PROVIDER_ERROR.
 * measure reads total and free again on each call and derives used memory and a percentage with
 * pct. It does not consult state.
 */
package com.daldavex.mobile.runtime

import com.sun.management.OperatingSystemMXBean

import java.lang.management.ManagementFactory

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Reads physical host memory (total/free) via the JVM management bean, with unit -> percent math. */
class DesktopMemoryProvider : MscanProvider {
    override val providerId = "M0"
    override val providerName = "Windows host physical memory"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.MEMORY
    override val isOptional = false

    private var current = ProviderState.UNATTACHED
    override val state: ProviderState get() = current

    /**
     * Yields null when the platform bean is not the com.sun.management subtype. healthCheck then
     * treats memory as zero, and measure returns absentSlot.
     */
    private fun bean(): OperatingSystemMXBean? =
        ManagementFactory.getOperatingSystemMXBean() as? OperatingSystemMXBean

    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        return if (healthCheck()) { current = ProviderState.ONLINE; true }
        else { current = ProviderState.PROVIDER_ERROR; false }
    }

    override fun detach(): Boolean { current = ProviderState.DETACHED; return true }
    override fun healthCheck(): Boolean = (bean()?.totalMemorySize ?: 0L) > 0L

    override fun measure(): JsonObject {
        val b = bean() ?: return absentSlot(providerId, mscanClass)
        val total = b.totalMemorySize
        val free = b.freeMemorySize
        // For example, total 16000 and free 4000 give used 12000.
        val used = total - free
        return buildJsonObject {
            put("slot", "M0")
            put("provider_count", 1)
            put("state", if (total > 0L) ProviderState.ONLINE.wire else "UNAVAILABLE")
            put("capacity_bytes", total)
            put("available_bytes", free)
            put("used_bytes", used)
            // pct truncates to two decimals: 12000 of 16000 gives 0.75 × 10000 = 7500, which
            // becomes 75.0.
            put("utilization_percent", pct(used, total))
            put("provider", providerName)
        }
    }
}
