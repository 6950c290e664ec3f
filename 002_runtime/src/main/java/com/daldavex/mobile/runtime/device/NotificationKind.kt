/*
 * Lists six notification kinds; their ordinals follow the declaration order below.
 */
package com.daldavex.mobile.runtime.device

enum class NotificationKind { MISSED_CALL, MESSAGE, SYSTEM, BATTERY, NETWORK, APPLICATION }
