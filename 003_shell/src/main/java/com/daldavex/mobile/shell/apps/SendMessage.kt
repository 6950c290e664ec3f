package com.daldavex.mobile.shell.apps

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Sends a message to the thread's peer when messaging is available.
 */
internal class SendMessage(
    private val host: MachineHost,
    private val peer: String,
    private val body: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Peer and body are fixed at construction, so each send needs a new instance.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // With no messaging available the send is skipped silently, and nothing reports that the
        // message went nowhere.
        host.messaging?.send(peer, body)
    }
}
