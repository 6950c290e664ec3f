/*
 * Adapts a Compose-observable wall-clock reading and a separate machine clock to the shell's clock
 * interface. The time, date, ISO date and greeting all come from the single `now` value, which
 * only changes when it is reassigned. Elapsed time comes from the machine clock instead.
 */
package com.daldavex.mobile.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.daldavex.mobile.runtime.DesktopClock
import com.daldavex.mobile.shell.ShellClock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The desktop [ShellClock]. The current time is held in observable state, so
 * shell state built on it recomposes when it changes.
 */
internal class DesktopShellClock(private val machineClock: DesktopClock) : ShellClock {
  /**
   * Captured once at construction, and a write triggers recomposition of readers.
   */
  var now by mutableStateOf(LocalDateTime.now())

  override fun time(): String = now.format(TIME)

  override fun date(): String = now.format(DATE)

  override fun elapsedMillis(): Long = machineClock.elapsedMillis()

  override fun isoDate(): String = now.format(ISO_DATE)

  override fun greeting(name: String?): String {
    val part =
      when {
        // Hour 11 gives morning, hours 12 to 17 give afternoon, and 18 onward gives evening.
        now.hour < 12 -> "Good morning"
        now.hour < 18 -> "Good afternoon"
        else -> "Good evening"
      }
    return if (name.isNullOrBlank()) part else "$part, $name"
  }

  private companion object {
    val TIME = DateTimeFormatter.ofPattern("HH:mm")
    val DATE = DateTimeFormatter.ofPattern("EEEE, d MMMM")
    val ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
  }
}
