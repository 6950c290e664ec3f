/*
 * Keeps an in-memory SMS history for a simulated device: send appends an outbound message already
 * marked read, receive appends an unread inbound one and hands it to onInbound, and markRead flags
 * a peer's messages as read. Every change replaces the whole list in one state flow, which
 * observers read through messages and measure summarizes.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/** Simulated SMS messaging provider. */
class SimulatedMessagingProvider(
    private val clock: Clock,
    private val ids: IdGenerator,
    private val onInbound: (Message) -> Unit,
) : BaseDeviceProvider("messaging", "simulated messaging"), MessagingProvider {

    /**
     * Updates assign a new list rather than mutating, so collectors get a new value; markRead on a
     * peer with nothing unread yields an equal list, so nothing is emitted.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    override val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    override fun healthCheck(): Boolean = true

    override suspend fun send(peer: String, body: String): Message {
        val message = Message(
            id = ids.uuid4(), peer = peer, peerName = null, body = body,
            direction = MessageDirection.OUTBOUND, transport = MessageTransport.SMS,
            atMs = clock.elapsedMillis(), read = true,
        )
        _messages.value = _messages.value + message
        return message
    }

    override fun markRead(peer: String) {
        _messages.value = _messages.value.map { if (it.peer == peer) it.copy(read = true) else it }
    }

    /** Records an unread inbound message and passes it to [onInbound]. */
    fun receive(peer: String, peerName: String?, body: String): Message {
        val message = Message(
            id = ids.uuid4(), peer = peer, peerName = peerName, body = body,
            direction = MessageDirection.INBOUND, transport = MessageTransport.SMS,
            atMs = clock.elapsedMillis(), read = false,
        )
        _messages.value = _messages.value + message
        // The message is stored before the callback runs, so onInbound already finds it in
        // messages.
        onInbound(message)
        return message
    }

    override fun measure(): JsonObject = reading {
        put("messages", _messages.value.size)
        // Only inbound messages can be unread, since sent ones start read: 3 stored with 1 unread
        // inbound gives messages 3, unread 1.
        put("unread", _messages.value.count { !it.read && it.direction == MessageDirection.INBOUND })
        put("simulated", true)
    }
}
