package com.daldavex.mobile.runtime

import kotlinx.coroutines.CoroutineScope

/** Action-bus probe run on federation refresh, with the default timeout. */
internal class RefreshActionBusProbe(
    private val controller: MachineController,
) : suspend (CoroutineScope) -> Federation.PeerStatus {
    /**
     * No timeout is passed, so the probe uses the default instead of the 1200 ms power-on value.
     */
    override suspend fun invoke(scope: CoroutineScope): Federation.PeerStatus =
        controller.federation.probeActionBus()
}
