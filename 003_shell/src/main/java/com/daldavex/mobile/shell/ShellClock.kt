package com.daldavex.mobile.shell

/**
 * Wall time as the shell shows it. The program supplies it, so tests and the desktop harness can
 * set the hour the greeting and the status bar read.
 */
interface ShellClock {
    /** The status-bar and lock-screen time, e.g. "09:41". */
    fun time(): String

    /** The lock screen's long date. */
    fun date(): String

    /** Monotonic milliseconds, the base live-call durations are counted from. */
    fun elapsedMillis(): Long

    /** Today as yyyy-MM-dd. */
    fun isoDate(): String

    /** The home greeting for the hour, with [name] when there is one. */
    fun greeting(name: String?): String
}
