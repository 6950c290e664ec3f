package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registry of provider slots. A provider that fails to attach or measure is
 * reported, not hidden.
 */
class ProviderRegistry {

    /** slot id -> provider */
    private val bySlot = LinkedHashMap<String, MscanProvider>()

    val slots: Set<String>
        get() = bySlot.keys

    fun register(provider: MscanProvider): ProviderRegistry {
        // A second provider with the same providerId replaces the first, and LinkedHashMap keeps
        // that slot's original position in attach and survey order.
        bySlot[provider.providerId] = provider
        return this
    }

    fun get(slotId: String): MscanProvider? = bySlot[slotId]

    /** Attach every registered slot. A failed attach is recorded, not hidden. */
    fun attachAll(): List<String> {
        val failures = mutableListOf<String>()
        for ((slot, provider) in bySlot) {
            // A throw counts as a failed attach, so one bad provider does not stop the others from
            // attaching.
            val ok = runCatching { provider.attach() }.getOrDefault(false)
            if (!ok) failures += slot
        }
        return failures
    }

    fun detachAll() {
        // Detach errors are dropped so every provider still gets its detach call.
        for (provider in bySlot.values) runCatching { provider.detach() }
    }

    /** Measures every slot; a provider that throws is reported as PROVIDER_ERROR. */
    fun survey(): Map<String, JsonObject> =
        bySlot.mapValues { (slot, provider) ->
            runCatching { provider.measure() }.getOrElse { e ->
                buildJsonObject {
                    put("slot", slot)
                    put("provider_count", 0)
                    put("state", ProviderState.PROVIDER_ERROR.wire)
                    put("provider", provider.providerName)
                    // Falls back to the exception class name when the exception has no message.
                    put("error", e.message ?: e::class.simpleName ?: "unknown")
                }
            }
        }
}
