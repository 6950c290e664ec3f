package com.daldavex.mobile.runtime.device

/**
 * Patterns are listed from lightest to heaviest, with ERROR as a separate negative signal.
 */
enum class Haptic {
    /** A minimal tap. */
    TICK,

    /** A firm click. */
    CLICK,

    /** A heavy thud. */
    THUD,

    /** Distinct negative feedback. */
    ERROR,
}
