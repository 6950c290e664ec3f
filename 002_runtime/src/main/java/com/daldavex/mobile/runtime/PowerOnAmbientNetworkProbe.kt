/*
 * Callable power-on probe: invoking it returns the PeerStatus from the controller's federation
 * Ambient Network probe, passing no timeout.
 */
package com.daldavex.mobile.runtime

import kotlinx.coroutines.CoroutineScope

/** Ambient Network probe run during power-on. */
internal class PowerOnAmbientNetworkProbe(
    private val controller: MachineController,
) : suspend (CoroutineScope) -> Federation.PeerStatus {
    override suspend fun invoke(scope: CoroutineScope): Federation.PeerStatus =
        controller.federation.probeAmbientNetwork()
}
