package com.daldavex.mobile.runtime

import kotlinx.coroutines.CoroutineScope

/** Ambient Network probe run on federation refresh. */
internal class RefreshAmbientNetworkProbe(
    private val controller: MachineController,
) : suspend (CoroutineScope) -> Federation.PeerStatus {
    /**
     * The scope receiver goes unused; this is the same network probe as power-on.
     */
    override suspend fun invoke(scope: CoroutineScope): Federation.PeerStatus =
        controller.federation.probeAmbientNetwork()
}
