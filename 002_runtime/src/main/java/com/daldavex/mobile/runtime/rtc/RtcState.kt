package com.daldavex.mobile.runtime.rtc

/**
 * Connection lifecycle for the realtime environment.
 */
enum class RtcState {
    /**
     * Before any join attempt.
     */
    IDLE,
    CONNECTING,
    CONNECTED,
    /**
     * Join or connection failed; see failure for why.
     */
    FAILED,
    CLOSED,
}
