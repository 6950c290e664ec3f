package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Bluetooth state as an observable flow, mirroring [BatteryProvider]. */
interface BluetoothProvider : DeviceProvider {
    /**
     * Being a StateFlow, it always holds a latest reading for new collectors.
     */
    val bluetooth: StateFlow<BluetoothReading>
}
