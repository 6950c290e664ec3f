package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/**
 * Voice calling through the device's telecom stack.
 */
interface TelephonyProvider : DeviceProvider {

    /** All calls this provider knows about. */
    val calls: StateFlow<List<Call>>

    /** The current call, or null. */
    val active: StateFlow<Call?>

    /** The line number this provider dials from, or `null` when it isn't known. */
    val line: String?

    /** Place an outbound call to [number]. Returns the new [Call]. */
    suspend fun dial(number: String, displayName: String? = null): Call

    /** Answer a ringing inbound call. */
    suspend fun answer(callId: String)

    /** End a call. */
    suspend fun hangUp(callId: String)

    /** Hold / resume. */
    suspend fun setHeld(callId: String, held: Boolean)

    /** Call-scoped mute. */
    suspend fun setMuted(callId: String, muted: Boolean)

    /** Route the call's audio. */
    suspend fun setRoute(callId: String, route: AudioRoute)

    /** Send a DTMF digit (IVR menus, extensions). */
    suspend fun sendDtmf(callId: String, digit: Char)
}
