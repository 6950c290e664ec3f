package com.daldavex.mobile.shell

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The palette every [Ambient] token reads. Static, because the scheme changes rarely and a switch
 * should restyle the whole tree at once.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

/** The night scheme: near-black surfaces, light ink. */
val DarkPalette = AmbientPalette(
    scheme = AmbientScheme.DARK,
    void = Color(0xFF05070C),
    ink = Color(0xFF0B1018),
    // Opaque, and the same as 8 % white over the void: a glass card over a scrim must hide what
    // lies under it, or its text sits on the screen beneath.
    glass = Color(0xFF191B20),
    glassLine = Color(0x24FFFFFF),
    dock = Color(0xE60B1018),
    textHi = Color(0xFFF4F7FB),
    text = Color(0xFFDCE3EC),
    textMid = Color(0xFFB3BDCA),
    textLo = Color(0xFF8591A1),
    // The faintest tier still keeps about 4:1 against the void; the light scheme matches it.
    textFaint = Color(0xFF6A7585),
    lockWash = Brush.verticalGradient(listOf(Color(0xFF0A1A33), Color(0xFF05070C))),
    clock = Color(0xFFF4F7FB),
    raise = Color(0x1FFFFFFF),
)

/** The day scheme: the same ladders inverted, dark ink on pale surfaces. */
val LightPalette = AmbientPalette(
    scheme = AmbientScheme.LIGHT,
    void = Color(0xFFF3F5F8),
    ink = Color(0xFFFFFFFF),
    // Opaque for the same reason; about 6 % ink over the void.
    glass = Color(0xFFE5E7EA),
    glassLine = Color(0x1F0B1018),
    dock = Color(0xE6FFFFFF),
    textHi = Color(0xFF0B1018),
    text = Color(0xFF1E2633),
    textMid = Color(0xFF3C4757),
    textLo = Color(0xFF566173),
    textFaint = Color(0xFF6E7888),
    lockWash = Brush.verticalGradient(listOf(Color(0xFFDCE8F8), Color(0xFFF3F5F8))),
    clock = Color(0xFF0B1018),
    raise = Color(0x140B1018),
)

