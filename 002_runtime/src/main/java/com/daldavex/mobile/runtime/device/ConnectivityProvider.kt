/*
 * Declares a device provider that exposes the current network link as observable state.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/**
 * The current network link.
 */
interface ConnectivityProvider : DeviceProvider {

    /**
     * Always holds a reading; new collectors get the current one first.
     */
    val connectivity: StateFlow<ConnectivityReading>
}
