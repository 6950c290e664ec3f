/*
 * Reports the local storage namespace as provider slot S0, sized from the filesystem holding
 * storageRoot. attach runs healthCheck and leaves the state ONLINE or PROVIDER_ERROR, while detach
 * always sets DETACHED. measure reads total and usable space afresh on each call and returns them
 * as a JSON slot, or an absent slot when the root is missing.
 */
package com.daldavex.mobile.runtime

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Local Mobile Storage Namespace normalized as S0.
 */
class DesktopStorageProvider(private val storageRoot: String) : MscanProvider {
    private var current: ProviderState = ProviderState.UNATTACHED
    override val providerId = "S0"
    override val providerName = "Mobile eVM isolated filesystem namespace"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.STORAGE
    override var isOptional: Boolean = false
        private set

    override val state: ProviderState get() = current
    override fun attach(): Boolean {
        current = ProviderState.ATTACHING
        // ATTACHING holds only while healthCheck runs, which passes only if storageRoot exists and
        // is a directory.
        return if (healthCheck()) { current = ProviderState.ONLINE; true } else { current = ProviderState.PROVIDER_ERROR; false }
    }
    override fun detach(): Boolean { current = ProviderState.DETACHED; return true }
    override fun healthCheck(): Boolean {
        val f = File(storageRoot)
        return f.exists() && f.isDirectory
    }

    override fun measure(): JsonObject {
        val f = File(storageRoot)
        if (!f.exists()) return absentSlot(providerId, mscanClass)
        val total = f.totalSpace
        val free = f.usableSpace
        // Usable space, not free space, is subtracted: total 100 GB with 30 GB usable reports 70
        // GB used.
        val used = total - free
        return buildJsonObject {
            put("slot", providerId)
            put("provider_count", 1)
            // The state written here is always ONLINE, whatever the current attach state is.
            put("state", ProviderState.ONLINE.wire)
            put("namespace_root", storageRoot)
            put("capacity_bytes", total)
            put("available_bytes", free)
            put("used_bytes", used)
            put("utilization_percent", pct(used, total))
            put("host_paths_exposed", 0)
            put("provider", providerName)
        }
    }
}
