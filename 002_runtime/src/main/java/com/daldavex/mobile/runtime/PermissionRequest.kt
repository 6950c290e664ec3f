package com.daldavex.mobile.runtime

/** A request for one or more permissions from an app. */
data class PermissionRequest(
    val appId: String,
    val appName: String,
    val permissions: List<AmbientPermission>,
)
