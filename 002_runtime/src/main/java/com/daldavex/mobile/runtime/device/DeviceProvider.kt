package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import kotlinx.serialization.json.JsonObject

/**
 * A **device instance** — the attach/detach lifecycle of one subsystem.
 *
 * - [attach] wires the instance up; returns whether it attached.
 * - [detach] unbinds it.
 * - [healthCheck] reports current health.
 * - [measure] samples the current condition of the subsystem as a JSON object.
 *
 * [isOptional] is `true` by default.
 */
interface DeviceProvider {
    /** Stable id (`battery`, `telephony`, …) under which the instance is registered. */
    val deviceId: String
    /**
     * The display name also appears in the survey's error object when measure throws.
     */
    val displayName: String
    val version: String
    val state: ProviderState

    /** Device instances are optional unless they say otherwise. */
    val isOptional: Boolean get() = true

    /** Wire the instance up. Returns whether it attached. */
    fun attach(): Boolean

    /** Unbind the instance. */
    fun detach(): Boolean

    /** Health probe. */
    fun healthCheck(): Boolean

    /** Current subsystem condition. */
    fun measure(): JsonObject
}
