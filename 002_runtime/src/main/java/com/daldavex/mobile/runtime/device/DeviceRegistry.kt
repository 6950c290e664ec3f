package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The set of registered device instances, keyed by [DeviceProvider.deviceId] in registration order.
 *
 * [attachAll] attaches the registered instances in one pass and never throws. [survey] is a map of
 * `deviceId → measurement`.
 */
class DeviceRegistry {

    /**
     * A LinkedHashMap keeps registration order for attach, detach and survey; registering an id
     * again replaces the old provider but keeps its original position.
     */
    private val byId = LinkedHashMap<String, DeviceProvider>()

    val ids: Set<String> get() = byId.keys
    val providers: Collection<DeviceProvider> get() = byId.values

    /**
     * Returns this so registrations can be chained when the registry is built.
     */
    fun register(provider: DeviceProvider): DeviceRegistry {
        byId[provider.deviceId] = provider
        return this
    }

    operator fun get(deviceId: String): DeviceProvider? = byId[deviceId]

    /**
     * Yields null both for an unknown id and for a provider that is not a T; as? gives no cast
     * exception, although erasure can let a wrong T slip through until the value is used.
     */
    fun <T : DeviceProvider> require(deviceId: String): T? {
        @Suppress("UNCHECKED_CAST")
        return byId[deviceId] as? T
    }

    /** Attach every instance. Returns the ids that did NOT attach, including those whose attach threw. */
    fun attachAll(): List<String> = byId.entries.mapNotNull { (id, p) ->
        val attached = runCatching { p.attach() }.getOrElse { false }
        // An attach that returned false and one that threw are reported alike, as the device id.
        id.takeIf { !attached }
    }

    /** Detach everything. Never throws. */
    fun detachAll() {
        // Each detach runs on its own, so one that throws does not stop the rest from detaching.
        for (p in byId.values) runCatching { p.detach() }
    }

    /**
     * Each instance's measurement. A provider whose measurement throws is reported as a provider error
     * rather than failing the whole survey.
     */
    fun survey(): Map<String, JsonObject> = LinkedHashMap<String, JsonObject>().apply {
        // Survey order follows registration order, because the result is also a LinkedHashMap.
        for ((id, p) in byId) {
            put(
                id,
                runCatching { p.measure() }.getOrElse { t ->
                    buildJsonObject {
                        put("device", id)
                        put("state", ProviderState.PROVIDER_ERROR.wire)
                        put("provider", p.displayName)
                        // Falls back to the exception's class name, then to "unknown", so the
                        // error field is never null.
                        put("error", t.message ?: t::class.simpleName ?: "unknown")
                    }
                },
            )
        }
    }
}
