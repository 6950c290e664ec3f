package com.daldavex.mobile.runtime.device

/** A notification as Ambient itself models it. */
data class AmbientNotification(
    val id: String,
    val kind: NotificationKind,
    val title: String,
    val body: String,
    val appId: String?,
    val urgency: NotificationUrgency,
    /** Timestamp in epoch millis. */
    val atMs: Long,
    /** ISO timestamp. */
    val atIso: String,
    val read: Boolean = false,
)
