/*
 * Exposes the latest sensor sample as a StateFlow for collectors.
 */
package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Device sensors. */
interface SensorProvider : DeviceProvider {
    val sensors: StateFlow<SensorReading>
}
