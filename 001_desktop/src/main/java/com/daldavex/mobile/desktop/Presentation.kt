package com.daldavex.mobile.desktop

/**
 * How the shell presents itself on a desktop: as the line's companion, or as
 * a full session.
 */
enum class Presentation {
  /** The line's companion. */
  COMPANION,

  /** The full session: the shell as a phone. */
  HARNESS,
}
