package com.daldavex.mobile.runtime.device

/** Where a call is in its life. */
enum class CallState {
    DIALLING, RINGING, INCOMING, ACTIVE, HELD, ENDED;

    /** Wire form: the constant's name. */
    val wire: String get() = name

    /**
     * Every state except ENDED is live, including HELD and DIALLING.
     */
    val isLive: Boolean get() = this != ENDED
}
