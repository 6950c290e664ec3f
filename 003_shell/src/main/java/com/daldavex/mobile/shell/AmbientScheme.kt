/*
 * Defines two schemes that each report darkness, their opposite and a display label.
 */
package com.daldavex.mobile.shell

/**
 * The two ambient schemes.
 */
enum class AmbientScheme {
    DARK, LIGHT;

    val isDark: Boolean get() = this == DARK
    /**
     * Applying this twice returns the starting scheme.
     */
    val other: AmbientScheme get() = if (this == DARK) LIGHT else DARK
    val label: String get() = if (isDark) "Dark" else "Light"
}
