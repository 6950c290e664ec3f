package com.daldavex.mobile.desktop.companion

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** The drawer's width at every size. */
private const val WIDTH_DP = 412

/** Room kept free when a size is chosen to fit the available height. */
private const val MARGIN_DP = 32

/**
 * A stop along the drawer's resize scale: a bar, a panel, the phone, and the
 * handset.
 */
enum class CompanionSize(
  val label: String,
  private val widthDp: Int,
  private val heightDp: Int,
  val summary: String,
) {
  /**
   * Declaration order is the scale: larger() and smaller() step by ordinal, so new stops must keep
   * heights ascending.
   */
  BAR("Bar", WIDTH_DP, 164, "the line and the keys"),
  PANEL("Panel", WIDTH_DP, 360, "Nova, and the machine at a glance"),
  PHONE("Phone", WIDTH_DP, 780, "the whole home screen"),
  HANDSET("Handset", WIDTH_DP, 914, "the device, at a device's size");

  val width: Dp
    get() = widthDp.dp

  val height: Dp
    get() = heightDp.dp

  /** The size as a [DpSize]. */
  val size: DpSize
    get() = DpSize(width, height)

  /** The next larger stop, or this one at the top of the scale. */
  fun larger(): CompanionSize = entries.getOrElse(ordinal + 1) { this }

  /** The next smaller stop, or this one at the bottom of the scale. */
  fun smaller(): CompanionSize = entries.getOrElse(ordinal - 1) { this }

  /**
   * The largest stop, at or below this one, whose height plus a margin fits in
   * [availableDp]; never below [BAR].
   */
  fun fitting(availableDp: Float): CompanionSize {
    var size = this
    // Stops when the height plus the margin fits, or at BAR even if BAR does not fit. For example,
    // PHONE with 600 available: 812 and then 392 are checked, and PANEL is returned.
    while (size.heightDp + MARGIN_DP > availableDp && size != BAR) {
      size = size.smaller()
    }
    return size
  }

  /**
   * An unknown or null name falls back to PANEL rather than failing.
   */
  companion object {
    /** Where the drawer opens. */
    val default: CompanionSize = PANEL

    /** The size with [name], or [default] if it is not a known stop. */
    fun byName(name: String?): CompanionSize = entries.firstOrNull { it.name == name } ?: default
  }
}
