/*
 * Lists named phone frame presets in dp. Each carries a descriptive pixel string and top and
 * bottom inset values, which become SafeInsets on each read.
 */
package com.daldavex.mobile.desktop.devconsole

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daldavex.mobile.shell.SafeInsets

/** A named physical-device preset. */
enum class DevicePreset(
  val label: String,
  val widthDp: Int,
  val heightDp: Int,
  val pixels: String,
  val insetTopDp: Int,
  val insetBottomDp: Int,
) {
  COMPACT("Compact", 360, 800, "1080x2400 @3x", 24, 48),
  STANDARD("Standard", 393, 851, "1080x2340 @2.75x", 28, 24),
  LARGE("Large", 411, 914, "1440x3200 @3.5x", 40, 24),
  /**
   * The widest frame by far, 674 dp against 841 dp tall, and the only pixel string naming a screen
   * instead of a density.
   */
  FOLDABLE("Foldable", 674, 841, "2208x1768 inner", 24, 24);

  /** The preset's frame size. */
  val width: Dp
    get() = widthDp.dp

  val height: Dp
    get() = heightDp.dp

  /** The system-UI safe insets the preset represents. */
  val insets: SafeInsets
    get() = SafeInsets(insetTopDp.dp, insetBottomDp.dp)
}
