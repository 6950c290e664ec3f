package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Messaging seam - SMS, P2P RTC, fulllobby, one conversation model. */
interface MessagingProvider : DeviceProvider {
    /** All messages. */
    val messages: StateFlow<List<Message>>

    /** Send outbound and return the stored record. */
    suspend fun send(peer: String, body: String): Message?

    /** Mark the conversation with [peer] read. */
    fun markRead(peer: String)
}
