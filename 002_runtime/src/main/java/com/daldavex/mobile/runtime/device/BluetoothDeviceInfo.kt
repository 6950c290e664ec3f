/*
 * Holds one Bluetooth device's id, name and audio flag for readings.
 */
package com.daldavex.mobile.runtime.device

data class BluetoothDeviceInfo(
    val id: String,
    val name: String,
    val isAudio: Boolean,
)
