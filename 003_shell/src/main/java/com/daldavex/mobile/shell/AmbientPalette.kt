package com.daldavex.mobile.shell

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The full Ambient palette for one scheme. Screens and widgets read these
 * through [Ambient].
 */
@Immutable
data class AmbientPalette(
    val scheme: AmbientScheme,
    // depth ladder (lowest → raised)
    val void: Color,
    val ink: Color,
    val glass: Color,
    val glassLine: Color,
    val dock: Color,
    // text ladder
    val textHi: Color,
    val text: Color,
    val textMid: Color,
    val textLo: Color,
    val textFaint: Color,
    // idle lock wash
    val lockWash: Brush,
    // the big device-locked clock on a notification
    val clock: Color,
    // the dock's resting icon plate
    val raise: Color,
)
