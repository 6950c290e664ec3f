package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Battery state as an observable flow. */
interface BatteryProvider : DeviceProvider {
    /**
     * Being a StateFlow, it always holds a latest reading and new collectors get it at once.
     */
    val battery: StateFlow<BatteryReading>
}
