/*
 * Contract for a provider in one MscanClass: Boolean attach, detach and health checks, a JSON
 * measurement, and optional and local defaults that an implementation may override.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject

/** A local MSCAN provider. */
interface MscanProvider {
    val providerId: String
    val providerName: String
    val providerVersion: String
    val mscanClass: MscanClass
    val isOptional: Boolean get() = true
    val isLocal: Boolean get() = true
    val state: ProviderState

    fun attach(): Boolean

    fun detach(): Boolean

    fun healthCheck(): Boolean

    fun measure(): JsonObject
}
