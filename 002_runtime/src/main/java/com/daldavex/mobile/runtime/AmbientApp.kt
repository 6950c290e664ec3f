package com.daldavex.mobile.runtime

/**
 * An app in the Ambient app catalogue, with the permissions it declares.
 */
data class AmbientApp(
    val appId: String,
    val name: String,
    val tagline: String,
    /** An icon symbol key. */
    val icon: String,
    val version: String,
    val permissions: Set<AmbientPermission>,
    /** Dock position, or null if the app is not in the dock. */
    val dockOrder: Int? = null,
    /** Whether this app is implemented in this build. */
    val implemented: Boolean = false,
    /** The phase label for the app. */
    val phase: String,
)
