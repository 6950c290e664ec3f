package com.daldavex.mobile.runtime.device

/** Charge state, as the platform reports it. */
enum class ChargeState {
    /** Running on battery. */
    DISCHARGING,

    /** Plugged in and pulling charge now. */
    CHARGING,

    /** Charged to full. */
    FULL,

    /** Plugged in but not charging. */
    NOT_CHARGING,

    /** We have no reading. */
    UNKNOWN,
}
