/*
 * Supplies the Compose styling values. Accent and state hues are fixed colours that stay the same
 * under every palette. Surfaces, ink, the lock brush and the text styles are getters that read
 * LocalPalette.current each time they are accessed. So they can only be read inside a composition,
 * and they follow whichever palette is provided at that point. stateColour maps operational status
 * strings onto the fixed state hues.
 */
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
    val accent = Color(0xFF1267F5)
    val accent2 = Color(0xFF22C8F4)
    /**
     * stateColour returns ok for "CONNECTED", "ONLINE", "PASS", "READY", "HEALTHY" and "ACTIVE".
     * Any status not listed there falls through to bad.
     */
    val ok = Color(0xFF29D795)
    // Two state hues (see stateColour).
    val bad = Color(0xFFFF6B81)      // coral — danger / failure
    /**
     * stateColour returns warn for "LOCKED", "BOOTING", "DISCOVERED", "DEGRADED" and "STARTING".
     * "OFFLINE", "UNKNOWN", "UNAVAILABLE" and null get the muted textLo instead.
     */
    val warn = Color(0xFFE0A33E)     // amber — pending / caution
    /**
     * Only readout and readoutHi use this family.
     */
    val Mono: GenericFontFamily = FontFamily.Monospace

    /** The active palette's scheme. */
    val scheme: AmbientScheme
        @Composable get() = LocalPalette.current.scheme

    // ── signature surfaces / ink — palette-backed ──
    val void: Color @Composable get() = LocalPalette.current.void
    /**
     * None of these colours is cached. A part of the UI that recomposes under a different provided
     * palette picks up that palette's value.
     */
    val ink: Color @Composable get() = LocalPalette.current.ink
    val glass: Color @Composable get() = LocalPalette.current.glass
    val glassLine: Color @Composable get() = LocalPalette.current.glassLine
    val dock: Color @Composable get() = LocalPalette.current.dock
    val raise: Color @Composable get() = LocalPalette.current.raise
    val textHi: Color @Composable get() = LocalPalette.current.textHi
    val text: Color @Composable get() = LocalPalette.current.text
    val textMid: Color @Composable get() = LocalPalette.current.textMid
    val textLo: Color @Composable get() = LocalPalette.current.textLo
    val textFaint: Color @Composable get() = LocalPalette.current.textFaint

    // ── the unlock surface ──
    val lockWash: Brush @Composable get() = LocalPalette.current.lockWash

    // ── text styles ──
    val wordmark: TextStyle @Composable get() = TextStyle(color = textHi, fontSize = 27.sp, fontWeight = FontWeight.Light, letterSpacing = 8.sp)
    /**
     * Each style getter builds a new TextStyle on every access, taking its colour from the palette
     * getters above. For example, sub uses textFaint at 12.5sp.
     */
    val sub: TextStyle @Composable get() = TextStyle(color = textFaint, fontSize = 12.5.sp, letterSpacing = 3.sp)
    val title: TextStyle @Composable get() = TextStyle(color = textHi, fontSize = 23.sp, fontWeight = FontWeight.Medium)
    val body: TextStyle @Composable get() = TextStyle(color = text, fontSize = 16.sp)
    val label: TextStyle @Composable get() = TextStyle(color = textLo, fontSize = 13.5.sp)
    val caption: TextStyle @Composable get() = TextStyle(color = textLo, fontSize = 12.5.sp, letterSpacing = 2.sp)
    val readout: TextStyle @Composable get() = TextStyle(color = textMid, fontSize = 13.5.sp, fontFamily = Mono)
    val readoutHi: TextStyle @Composable get() = TextStyle(color = textHi, fontSize = 13.5.sp, fontFamily = Mono)
    /**
     * clock takes its colour directly from the palette's clock entry instead of an Ambient getter.
     * The -1sp letter spacing draws its characters closer together.
     */
    val clock: TextStyle @Composable get() = TextStyle(color = LocalPalette.current.clock, fontSize = 68.sp, fontWeight = FontWeight.Thin, letterSpacing = (-1).sp)

    /** Colour an operational [state] string. */
    @Composable
    fun stateColour(state: String?): Color = when (state) {
        "CONNECTED", "ONLINE", "PASS", "READY", "HEALTHY", "ACTIVE" -> ok
        "LOCKED", "BOOTING", "DISCOVERED", "DEGRADED", "STARTING" -> warn
        "OFFLINE", "UNKNOWN", "UNAVAILABLE", null -> textLo
        else -> bad
    }
}
