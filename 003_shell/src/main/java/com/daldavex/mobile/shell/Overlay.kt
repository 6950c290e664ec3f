package com.daldavex.mobile.shell

/** The layers the shell draws over the current surface; at most one shows at a time. */
enum class Overlay {
    /** The notification shade, pulled down from the left half of the top edge. */
    NOTIFICATIONS,

    /** The control centre, pulled down from the right half of the top edge. */
    CONTROL,

    /** The recent-apps switcher. */
    RECENTS,

    /** The power menu; its shut-down is the confirmation [ShellState.markPoweringDown] expects. */
    POWER,
}
