package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.rtc.RtcPeer
import kotlinx.coroutines.flow.FlowCollector

/** Watches the room's peers; once no SIP peer remains, finishes the active call and leaves the room. */
internal class RoomPeerWatcher(
    private val provider: RoomTelephonyProvider,
) : FlowCollector<List<RtcPeer>> {
    override suspend fun emit(value: List<RtcPeer>) {
        // Peer updates arriving with no call, or a call not yet ACTIVE, are ignored so ringing or
        // dialing calls are not ended early.
        val call = provider._active.value ?: return
        if (call.state != CallState.ACTIVE) return
        // An empty peer list also counts as no SIP peer and ends the call.
        val remaining = value.any { it.isSip }
        if (!remaining) {
            provider.finish(call, CallEvent.RemoteEnded(CallDisposition.COMPLETED, "far end left"))
            // Staying in the room would keep the line service from reporting the next caller.
            provider.rtc.leave()
        }
    }
}
