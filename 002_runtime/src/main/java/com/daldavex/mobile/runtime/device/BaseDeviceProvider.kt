package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [DeviceProvider]'s lifecycle, made concrete: attach runs the health check, detach tears down,
 * and every reading shares one envelope. Domain reads are left to each concrete provider.
 */
abstract class BaseDeviceProvider(
    override val deviceId: String,
    override val displayName: String,
) : DeviceProvider {

    override val version: String = "1.0.0"

    /** Current lifecycle state; moved through [attach] and [detach]. */
    protected var current: ProviderState = ProviderState.UNATTACHED

    override val state: ProviderState
        get() = current

    override fun attach(): Boolean {
        // ATTACHING is visible to readers of state while healthCheck runs; a failed check ends in
        // PROVIDER_ERROR, never back to UNATTACHED.
        current = ProviderState.ATTACHING
        return if (healthCheck()) {
            current = ProviderState.ONLINE
            true
        } else {
            current = ProviderState.PROVIDER_ERROR
            false
        }
    }

    override fun detach(): Boolean {
        // Detach always succeeds and does not check the current state, so it may be called before
        // attach or twice.
        current = ProviderState.DETACHED
        return true
    }

    /** A reading carrying the shared device/state/provider envelope; [build] adds domain fields. */
    protected fun reading(build: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("device", deviceId)
            // State is read at build time, so a reading records the lifecycle state at the moment
            // it was made.
            put("state", current.wire)
            put("provider", displayName)
            // build runs after the envelope keys, so a domain field with the same key replaces the
            // envelope value.
            build()
        }

    /** The explicit degrade-to-unavailable reading, used when a source cannot be reached. */
    protected fun unavailable(reason: String): JsonObject =
        buildJsonObject {
            put("device", deviceId)
            // Both state and provider are fixed to UNAVAILABLE here, so consumers can spot a
            // degraded reading without knowing the provider.
            put("state", "UNAVAILABLE")
            put("provider", "UNAVAILABLE")
            put("reason", reason)
        }
}
