package com.daldavex.mobile.runtime

/** Thrown when a surface calls a capability this app does not hold. */
class PermissionDenied(
    val appId: String,
    val permission: AmbientPermission,
) : SecurityException("$appId has no grant for ${permission.wire}")
