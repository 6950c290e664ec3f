package com.daldavex.mobile.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope
import com.daldavex.mobile.desktop.companion.CompanionWindow
import com.daldavex.mobile.desktop.devconsole.DevicePreset
import com.daldavex.mobile.desktop.devconsole.loadConsoleOpen
import com.daldavex.mobile.desktop.devconsole.saveConsoleOpen
import com.daldavex.mobile.shell.rememberShellState

object `ComposableSingletons$MainKt` {

  /**
   * Application content: shows either the harness window or the companion
   * window, remembering the chosen presentation and console state.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$1227019923`: (ApplicationScope, Composer, Int) -> Unit =
    composableLambdaInstance(
      1227019923, false,
      @Composable fun ApplicationScope.() {

        // Machine, shell and clock are remembered above the window switch, so both windows share
        // one instance and switching keeps their state.
        val machine = rememberDesktopMachine()
        val shell = rememberShellState()
        val clock = rememberDesktopClock()

        // Starts from the saved presentation, so a restart reopens whichever window was last
        // shown.
        var presentation by remember { mutableStateOf(loadPresentation()) }
        // Remembered once so every switch callback goes through one path that both updates state
        // and saves it.
        val show = remember {
          { next: Presentation ->
            presentation = next
            // Persists each switch so the next launch starts in the same window.
            savePresentation(next)
          }
        }

        var preset by remember { mutableStateOf(DevicePreset.STANDARD) }
        var consoleOpen by remember { mutableStateOf(loadConsoleOpen()) }

        // Only one window exists at a time; switching disposes the other.
        when (presentation) {
          Presentation.HARNESS -> HarnessWindow(
            machine = machine,
            shell = shell,
            nowMs = clock,
            preset = preset,
            onPresetChange = remember { { next: DevicePreset -> preset = next } },
            consoleOpen = consoleOpen,
            onConsoleOpenChange = remember {
              { next: Boolean ->
                consoleOpen = next
                // Console visibility is saved on every toggle, unlike the preset, which resets to
                // STANDARD on each launch.
                saveConsoleOpen(next)
              }
            },
            onOpenCompanion = remember { { show(Presentation.COMPANION) } },
            onExit = remember(this) { { exitApplication() } },
          )
          Presentation.COMPANION -> CompanionWindow(
            machine = machine,
            shell = shell,
            nowMs = clock,
            onOpenHarness = remember { { show(Presentation.HARNESS) } },
            onExit = remember(this) { { exitApplication() } },
          )
        }
      },
    ) as (ApplicationScope, Composer, Int) -> Unit
}
