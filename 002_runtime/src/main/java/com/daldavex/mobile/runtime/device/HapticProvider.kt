package com.daldavex.mobile.runtime.device

/** A device instance that plays [Haptic] patterns. */
interface HapticProvider : DeviceProvider {
    /**
     * Takes one of the fixed Haptic patterns; there is no duration or intensity parameter.
     */
    fun play(haptic: Haptic)
}
