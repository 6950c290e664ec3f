package com.daldavex.mobile.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/**
 * The Ambient design system, Compose edition.
 *
 * Signature accents and state hues are fixed constants; surfaces, ink and the text styles
 * built on them come from the active palette ([LocalPalette]).
 */
object Ambient {

    // ── signature accents (identical across schemes) ──
    val Accent = Color(0xFF1267F5)
    val Accent2 = Color(0xFF22C8F4)
    val Ok = Color(0xFF29D795)
    // Two state hues (see stateColour).
    val Bad = Color(0xFFFF6B81)      // coral — danger / failure
    val Warn = Color(0xFFE0A33E)     // amber — pending / caution
    val Mono: GenericFontFamily = FontFamily.Monospace

    /** The active palette's scheme. */
    val scheme: AmbientScheme
        /**
         * Read through the composition local, so callers must be inside a composable and recompose
         * when the palette provider changes.
         */
        @Composable get() = LocalPalette.current.scheme

    // ── signature surfaces / ink — palette-backed ──
    val Void: Color @Composable get() = LocalPalette.current.void
    /**
     * These getters resolve on every read rather than caching, so a palette switch restyles
     * everything that reads them without rebuilding the object.
     */
    val Ink: Color @Composable get() = LocalPalette.current.ink
    val Glass: Color @Composable get() = LocalPalette.current.glass
    val GlassLine: Color @Composable get() = LocalPalette.current.glassLine
    val Dock: Color @Composable get() = LocalPalette.current.dock
    val Raise: Color @Composable get() = LocalPalette.current.raise
    val TextHi: Color @Composable get() = LocalPalette.current.textHi
    val Text: Color @Composable get() = LocalPalette.current.text
    val TextMid: Color @Composable get() = LocalPalette.current.textMid
    val TextLo: Color @Composable get() = LocalPalette.current.textLo
    val TextFaint: Color @Composable get() = LocalPalette.current.textFaint

    // ── the unlock surface ──
    val LockWash: Brush @Composable get() = LocalPalette.current.lockWash

    // ── text styles ──
    val Wordmark: TextStyle @Composable get() = TextStyle(color = TextHi, fontSize = 27.sp, fontWeight = FontWeight.Light, letterSpacing = 8.sp)
    /**
     * Text styles are rebuilt on each read from palette-backed ink, so their colours follow the
     * active scheme while sizes and spacing stay fixed.
     */
    val Sub: TextStyle @Composable get() = TextStyle(color = TextFaint, fontSize = 12.5.sp, letterSpacing = 3.sp)
    val Title: TextStyle @Composable get() = TextStyle(color = TextHi, fontSize = 23.sp, fontWeight = FontWeight.Medium)
    val Body: TextStyle @Composable get() = TextStyle(color = Text, fontSize = 16.sp)
    val Label: TextStyle @Composable get() = TextStyle(color = TextLo, fontSize = 13.5.sp)
    val Caption: TextStyle @Composable get() = TextStyle(color = TextLo, fontSize = 12.5.sp, letterSpacing = 2.sp)
    val Readout: TextStyle @Composable get() = TextStyle(color = TextMid, fontSize = 13.5.sp, fontFamily = Mono)
    val ReadoutHi: TextStyle @Composable get() = TextStyle(color = TextHi, fontSize = 13.5.sp, fontFamily = Mono)
    /**
     * The negative tracking tightens the large thin clock digits; its colour comes straight from
     * the palette rather than from the shared ink tiers.
     */
    val Clock: TextStyle @Composable get() = TextStyle(color = LocalPalette.current.clock, fontSize = 68.sp, fontWeight = FontWeight.Thin, letterSpacing = (-1).sp)

    /** Colour an operational [state] string. */
    @Composable
    fun stateColour(state: String?): Color = when (state) {
        "CONNECTED", "ONLINE", "PASS", "READY", "HEALTHY", "ACTIVE" -> Ok
        "LOCKED", "BOOTING", "DISCOVERED", "DEGRADED", "STARTING" -> Warn
        "OFFLINE", "UNKNOWN", "UNAVAILABLE", null -> TextLo
        else -> Bad
    }
}
