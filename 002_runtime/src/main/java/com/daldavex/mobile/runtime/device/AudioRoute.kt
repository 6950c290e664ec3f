/*
 * Lists the audio outputs that AudioReading reports and AudioProvider.setRoute accepts.
 */
package com.daldavex.mobile.runtime.device

enum class AudioRoute {
    EARPIECE,
    SPEAKER,
    BLUETOOTH,
    WIRED_HEADSET,
    ;
}
