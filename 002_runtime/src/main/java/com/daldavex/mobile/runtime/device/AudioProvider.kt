package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/** Live reader of the device's own audio state. */
interface AudioProvider : DeviceProvider {
    val audio: StateFlow<AudioReading>
    /**
     * Returns whether the switch to the requested route was made.
     */
    fun setRoute(route: AudioRoute): Boolean
}
