/*
 * Bluetooth on/off state plus connected devices, as BluetoothProvider's flow publishes.
 */
package com.daldavex.mobile.runtime.device

data class BluetoothReading(
    val enabled: Boolean,
    val connected: List<BluetoothDeviceInfo>,   // currently-connected devices
)
