/*
 * Fills the optional accelerator slot A0 with a fixed placeholder: it never attaches, always fails
 * its health check, stays UNATTACHED, and measure returns a constant UNAVAILABLE record with zero
 * providers.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Desktop has neither an EISA engine nor NPU bindings, so the probe reports UNAVAILABLE
 * rather than an accelerator metric.
 */
class DesktopAcceleratorProvider : MscanProvider {
    override val providerId = "A0"
    override val providerName = "UNAVAILABLE"
    override val providerVersion = "1.0.0"
    override val mscanClass = MscanClass.ACCELERATOR
    override val isOptional = true
    override val state = ProviderState.UNATTACHED
    /**
     * Returns false without changing anything, because state is a fixed value here.
     */
    override fun attach(): Boolean = false
    override fun detach(): Boolean = true
    override fun healthCheck(): Boolean = false
    override fun measure(): JsonObject = buildJsonObject {
        put("slot", "A0"); put("provider_count", 0); put("state", "UNAVAILABLE")
        // Widths are the string UNKNOWN, not numbers.
        put("logical_width_bits", "UNKNOWN"); put("physical_width_bits", "UNKNOWN")
        put("provider", providerName)
        put("reason", "no EISA engine and no NPU binding on the desktop harness; NNAPI provider lands in Phase 8")
    }
}
