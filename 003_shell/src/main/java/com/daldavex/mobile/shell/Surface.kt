package com.daldavex.mobile.shell

/** The shell surfaces. */
sealed interface Surface {
    data object Boot : Surface
    data object Enrol : Surface
    data object Lock : Surface
    data object Home : Surface
    /**
     * Equality is by appId, so the same app opened twice compares equal as a surface.
     */
    data class App(val appId: String) : Surface

    /** Powering off — the shutdown sequence plays. */
    data object Shutdown : Surface

    /** The node is powered off. */
    data object Down : Surface
}
