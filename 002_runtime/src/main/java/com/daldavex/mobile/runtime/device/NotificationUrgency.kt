package com.daldavex.mobile.runtime.device

/** Delivery urgency of a notification. */
enum class NotificationUrgency { LOW, DEFAULT, HIGH }
