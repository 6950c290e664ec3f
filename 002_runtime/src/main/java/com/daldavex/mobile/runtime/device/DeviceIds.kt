/*
 * Holds the string ids of the built-in device instances as compile-time constants, one per
 * subsystem.
 */
package com.daldavex.mobile.runtime.device

/** Ids of the built-in device instances. */
object DeviceIds {
    /**
     * A registry lookup by one of these ids finds a provider only if its deviceId is the identical
     * string.
     */
    const val BATTERY: String = "battery"
    const val CONNECTIVITY: String = "connectivity"
    const val BLUETOOTH: String = "bluetooth"
    const val SENSORS: String = "sensors"
    const val HAPTICS: String = "haptics"
    const val AUDIO: String = "audio"
    const val RINGER: String = "ringer"
    const val TELEPHONY: String = "telephony"
    const val MESSAGING: String = "messaging"
}
