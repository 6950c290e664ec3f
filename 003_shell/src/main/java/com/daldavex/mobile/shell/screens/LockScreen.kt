/*
 * Two passcode screens, one for unlocking and one for first-boot enrolment, are built from the
 * same Keypad and PasscodeDots. Each screen keeps its own typed digits in remembered state and
 * caps them at eight. The Keypad only reports taps through callbacks. Confirm is enabled once the
 * entry reaches SessionAuthority.MIN_PASSCODE. The caller's onUnlock or onEnrol does the actual
 * check and returns a Boolean, which sets an error flag that turns the dots red and enlarges them.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.SessionAuthority
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

// The lock screen and the first-boot enrolment screen: a local passcode gate.

/**
 * The lock screen: clock, date, machine line, owner and a passcode pad. The keypad widget is
 * shared with [EnrolScreen].
 *
 * @param onUnlock called with the entered passcode; returns whether it matched.
 */
@Composable
fun LockScreen(
  displayName: String,
  clockTime: String,
  clockDate: String,
  machineLine: String,
  onUnlock: (String) -> Boolean,
  modifier: Modifier = Modifier,
) {
  // Holds the digits typed so far; remember keeps them across recompositions, but they are lost
  // when the screen leaves composition.
  var entry by remember { mutableStateOf("") }
  // Set only when onUnlock rejects a guess; any digit or backspace clears it again.
  var wrong by remember { mutableStateOf(false) }

  Box(modifier.fillMaxSize().background(Ambient.lockWash), contentAlignment = Alignment.TopStart) {
    Column(
      Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 44.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      BasicText(clockTime, style = Ambient.clock)
      BasicText(clockDate, style = Ambient.body.copy(color = Ambient.textLo, fontSize = 17.sp))
      Spacer(Modifier.height(10.dp))
      BasicText(machineLine, style = Ambient.readout.copy(color = Ambient.textLo))

      // The weighted spacer takes up all leftover height, so the clock sits at the top and the
      // owner and pad sit at the bottom.
      Spacer(Modifier.weight(1f))

      AmbientGlyph("user", size = 34.dp, tint = Ambient.text)
      Spacer(Modifier.height(8.dp))
      BasicText(displayName, style = Ambient.title.copy(fontSize = 19.sp))
      Spacer(Modifier.height(18.dp))

      // Only the length is passed on, so the digits themselves are never drawn.
      PasscodeDots(filled = entry.length, wrong = wrong)
      Spacer(Modifier.height(8.dp))
      // Reserved line so the pad does not jump when an error appears.
      BasicText(
        if (wrong) "Incorrect passcode" else " ",
        style = Ambient.label.copy(color = if (wrong) Ambient.bad else Ambient.textLo),
      )

      Spacer(Modifier.height(14.dp))
      // A ninth digit is silently dropped. Confirm does nothing below MIN_PASSCODE, which repeats
      // the check behind confirmEnabled in case the callback is reached some other way.
      Keypad(
        onDigit = {
          wrong = false
          if (entry.length < 8) entry += it
        },
        onBackspace = {
          entry = entry.dropLast(1)
          wrong = false
        },
        onConfirm = {
          if (entry.length >= SessionAuthority.MIN_PASSCODE) {
            // The entry is cleared on both outcomes, so a failed guess never stays in state.
            if (onUnlock(entry)) {
              entry = ""
              wrong = false
            } else {
              // A wrong guess says so and the entry clears.
              wrong = true
              entry = ""
            }
          }
        },
        confirmEnabled = entry.length >= SessionAuthority.MIN_PASSCODE,
      )

      Spacer(Modifier.height(16.dp))

    }
  }
}

/**
 * The entry register: one dot per digit, with at least four dots shown so the row never
 * looks empty.
 */
@Composable
private fun PasscodeDots(filled: Int, wrong: Boolean) {
  // A wrong guess enlarges the row by scaling; scale moves no neighbouring layout.
  val shake = animateFloatAsState(
    targetValue = if (wrong) 1.08f else 1.0f,
    animationSpec = spring(stiffness = 900f),
    label = "shake",
  )
  // The row springs up to 1.08 while wrong is true and back to 1.0 once a key clears it. Scaling
  // only changes drawing, so the pad below does not move.
  Row(
    Modifier.scale(shake.value),
    horizontalArrangement = Arrangement.spacedBy(14.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // For example, two digits show four dots with two lit, and six digits show six dots with all
    // lit.
    val count = kotlin.math.max(4, filled)
    repeat(count) { i ->
      val tint = when {
        // The error tint comes first. After a rejected guess the entry is empty, so all four
        // placeholder dots turn red together.
        wrong -> Ambient.bad
        i < filled -> Ambient.accent2
        else -> Ambient.text.copy(alpha = 0.22f)
      }
      Box(Modifier.size(11.dp).clip(CircleShape).background(tint))
    }
  }
}

/**
 * A 0-9 pad with a backspace and a confirm (check) slot.
 */
@Composable
fun Keypad(
  onDigit: (String) -> Unit,
  onBackspace: () -> Unit,
  onConfirm: () -> Unit,
  confirmEnabled: Boolean,
  modifier: Modifier = Modifier,
) {
  // Digits with their phone-pad letters, three per row.
  val rows = listOf(
    listOf("1" to "", "2" to "ABC", "3" to "DEF"),
    listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
    listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
  )
  // The three digit rows come first, each followed by a 10 dp gap, including the last one before
  // the bottom row.
  Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
    rows.forEach { row ->
      Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        row.forEach { (digit, letters) -> Key(digit, letters) { onDigit(digit) } }
      }
      Spacer(Modifier.height(10.dp))
    }
    // The bottom row has backspace, then 0, then confirm, which matches a phone layout.
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
      GhostKey("back", onBackspace)
      Key("0", "+") { onDigit("0") }
      // When confirmEnabled is false, the clickable ignores taps and GhostKey draws the check
      // glyph dimmed.
      GhostKey("check", onConfirm, enabled = confirmEnabled, tint = Ambient.ok)
    }
  }
}

/**
 * Draws a round 66 dp digit key without a ripple. Its only press feedback is shrinking to 0.92 and
 * a background alpha that rises from 0.07 to 0.16.
 */
@Composable
private fun Key(digit: String, letters: String, onClick: () -> Unit) {
  // The press is read from the key's interaction source, so it lasts as long as the pointer is down.
  val interaction = remember { MutableInteractionSource() }
  // Stays true for as long as the pointer is held on this key, and both the scale and the
  // background follow it.
  val pressed by interaction.collectIsPressedAsState()
  val scale = animateFloatAsState(
    if (pressed) 0.92f else 1f,
    animationSpec = spring(stiffness = 900f),
    label = "keyPress",
  )
  Box(
    Modifier
      .size(66.dp).scale(scale.value).clip(CircleShape)
      .background(Ambient.text.copy(alpha = if (pressed) 0.16f else 0.07f))
      .clickable(interactionSource = interaction, indication = null) { onClick() },
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      BasicText(digit, style = Ambient.title.copy(color = Ambient.textHi, fontSize = 28.sp))
      // The 1 key has no letters, so a blank space keeps its second line the same height as the
      // other keys.
      BasicText(letters.ifEmpty { " " }, style = Ambient.caption.copy(color = Ambient.textLo, fontSize = 11.sp, letterSpacing = 1.5.sp))
    }
  }
}

/**
 * A borderless round key that shows only a glyph, with no background and no press animation. Used
 * for backspace and confirm.
 */
@Composable
private fun GhostKey(glyph: String, onClick: () -> Unit, enabled: Boolean = true, tint: Color = Ambient.text) {
  Box(
    Modifier
      .size(66.dp).clip(CircleShape)
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
      ) { onClick() },
    contentAlignment = Alignment.Center,
  ) {
    // When disabled, the glyph always uses the faded text colour and ignores the tint passed in.
    AmbientGlyph(glyph, size = 24.dp, tint = if (enabled) tint else Ambient.text.copy(alpha = 0.25f))
  }
}

// ── FIRST-BOOT enrolment ─────────────────────────────────────────────────────────────────

/**
 * The first-boot screen: name who owns this machine and set a passcode.
 *
 * @param onEnrol called with (siloId, displayName, passcode); returns whether enrolment
 *   succeeded. The SiloID is derived from the entered name.
 */
@Composable
fun EnrolScreen(
  enumId: String,
  onEnrol: (siloId: String, displayName: String, passcode: String) -> Boolean,
  modifier: Modifier = Modifier,
) {
  // The owner's name as typed. It is trimmed only when confirm is pressed.
  var name by remember { mutableStateOf("") }
  var passcode by remember { mutableStateOf("") }
  // True after onEnrol returns false. Typing a digit or editing the name clears it, but backspace
  // leaves it as is.
  var failed by remember { mutableStateOf(false) }

  Box(modifier.fillMaxSize().background(Ambient.lockWash), contentAlignment = Alignment.TopStart) {
    Column(
      Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 48.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      AmbientGlyph("runtime", size = 40.dp, tint = Ambient.accent2)
      Spacer(Modifier.height(16.dp))
      BasicText("AMBIENT", style = Ambient.wordmark.copy(fontSize = 22.sp))
      Spacer(Modifier.height(6.dp))
      BasicText("THIS MACHINE IS NEW", style = Ambient.sub)

      // The machine identifier, shown read-only.
      Spacer(Modifier.height(22.dp))
      // The identifier is shown exactly as passed in and cannot be edited.
      BasicText(enumId, style = Ambient.readout.copy(color = Ambient.textLo))

      Spacer(Modifier.weight(1f))

      BasicText("Who does it belong to?", style = Ambient.title.copy(fontSize = 18.sp))
      Spacer(Modifier.height(6.dp))
      BasicText(
        "A local SiloID on this machine. Federating it with the Identity Authority is later work " +
          "— this is not single sign-on and does not pretend to be.",
        style = Ambient.label.copy(color = Ambient.textLo, fontSize = 13.sp),
      )
      Spacer(Modifier.height(18.dp))
      // Editing the name also clears an earlier failure so the red dots go away.
      NameField(value = name, onChange = { name = it; failed = false })

      Spacer(Modifier.height(14.dp))
      BasicText("Set a passcode (4 or more)", style = Ambient.label)
      Spacer(Modifier.height(8.dp))
      // The same dot row as the lock screen, so a failed enrolment shows the same red, enlarged
      // dots.
      PasscodeDots(filled = passcode.length, wrong = failed)
      Spacer(Modifier.height(14.dp))

      // The SiloID is built from the trimmed name in upper case, with spaces turned into hyphens;
      // for example, " north desk " becomes SILO-NORTH-DESK. The passcode is kept after a failure,
      // so the user can retry without typing it again. Confirm also needs a name that is not
      // blank.
      Keypad(
        onDigit = { if (passcode.length < 8) passcode += it; failed = false },
        onBackspace = { passcode = passcode.dropLast(1) },
        onConfirm = {
          val id = "SILO-" + name.trim().uppercase().replace(" ", "-").ifEmpty { "OWNER" }
          val who = name.trim().ifEmpty { "Owner" }
          failed = !onEnrol(id, who, passcode)
        },
        confirmEnabled = passcode.length >= SessionAuthority.MIN_PASSCODE && name.isNotBlank(),
      )

      Spacer(Modifier.height(16.dp))

    }
  }
}

/** Single-line name entry with a placeholder while empty. */
@Composable
private fun NameField(value: String, onChange: (String) -> Unit) {
  // A plain single-line field with a faint rounded background and an accent-coloured cursor. The
  // caller owns the text, so each edit goes straight through onChange.
  BasicTextField(
    value = value,
    onValueChange = onChange,
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(10.dp))
      .background(Ambient.text.copy(alpha = 0.08f))
      .padding(horizontal = 14.dp, vertical = 12.dp),
    textStyle = Ambient.title.copy(fontSize = 20.sp),
    singleLine = true,
    cursorBrush = SolidColor(Ambient.accent2),
    decorationBox = { inner ->
      if (value.isEmpty()) {
        // The placeholder is composed only while the value is empty. inner() is always called
        // after it, because the decoration box must include the editable text to stay usable.
        BasicText("Your name", style = Ambient.body.copy(color = Ambient.textLo))
      }
      inner()
    },
  )
}
