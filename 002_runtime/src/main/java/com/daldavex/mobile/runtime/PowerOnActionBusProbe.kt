/*
 * Callable power-on probe: invoking it asks the controller's federation to probe the action bus,
 * bounded by BUS_BOOT_TIMEOUT.
 */
package com.daldavex.mobile.runtime

import kotlinx.coroutines.CoroutineScope

/** Action-bus probe run during power-on. */
internal class PowerOnActionBusProbe(
    private val controller: MachineController,
) : suspend (CoroutineScope) -> Federation.PeerStatus {
    override suspend fun invoke(scope: CoroutineScope): Federation.PeerStatus =
        controller.federation.probeActionBus(Federation.BUS_BOOT_TIMEOUT)
}
