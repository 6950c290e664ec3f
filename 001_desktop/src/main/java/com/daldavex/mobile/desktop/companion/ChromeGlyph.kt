package com.daldavex.mobile.desktop.companion

/** Glyphs for the chrome's icon buttons. */
internal enum class ChromeGlyph {
  /**
   * Order is the declaration order; Kotlin enum ordinals and entries follow it.
   */
  SMALLER, LARGER, PIN, CLOSE
}
