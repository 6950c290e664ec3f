/*
 * Renders the boot progress view in Compose from a list of boot stages and an optional error
 * string, keeping no state of its own beyond animations. BootScreen derives the bar fill from the
 * stage count, loops a scale animation on the mark, and stacks the header text, bar and one
 * StageRow per stage in a centred column. A failure message is appended when error is non-null.
 * StageRow turns each stage's state string into a colour and a label.
 */
package com.daldavex.mobile.shell.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientMark

/**
 * Boot screen — the Ambient mark breathing over the void background, a thin
 * progress bar tied to the boot-stage count, and one row per reported stage.
 * Every reported stage counts toward the bar, whatever its state.
 */
@Composable
fun BootScreen(
    stages: List<MachineController.BootStage>,
    error: String?,
    modifier: Modifier = Modifier,
) {
    // The bar fills as stage rows arrive, against an expected total of 10.
    val totalStages = 10
    // The target is clamped, so a list longer than ten stays full: 4 stages give 0.4, while 12
    // give 1.2, clamped to 1. Each change in stage count makes the spring move from its current
    // value to the new target.
    val fraction by animateFloatAsState(
        targetValue = (stages.size / totalStages.toFloat()).coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 220f),
        label = "bootProgress",
    )

    // The transition loops forever while this screen stays composed. It drives the mark's scale
    // from 1 to 1.05 over 1200 ms and back again, so one full breath takes 2400 ms.
    val breathing = rememberInfiniteTransition(label = "breathe")
    val breathScale by breathing.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "markScale",
    )

    Box(modifier = modifier.fillMaxSize().background(Ambient.void), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 34.dp),
        ) {
            // The scale is applied at draw time, so the 5% growth does not change the mark's
            // measured size or shift the text below it.
            AmbientMark(size = 54.dp, modifier = Modifier.scale(breathScale))
            Spacer(Modifier.height(20.dp))
            BasicText("AMBIENT", style = Ambient.wordmark)
            Spacer(Modifier.height(6.dp))
            BasicText("STARTING eVM", style = Ambient.sub)
            Spacer(Modifier.height(26.dp))

            // Progress bar.
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Ambient.accent.copy(alpha = 0.18f)),
            ) {
                // fillMaxWidth(fraction) fixes the width as a share of the 220 dp track, so 0.4
                // gives 88 dp. fillMaxSize then only fills the 3 dp height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                listOf(Ambient.accent2, Ambient.accent),
                            ),
                        ),
                )
            }
            Spacer(Modifier.height(26.dp))

            // One row per boot stage.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
                // Rows are drawn in list order, so the same stage name appearing twice gives two
                // rows.
                stages.forEach { stage ->
                    StageRow(stage)
                }
            }

            // The error is shown under the stage rows, so stages reported before the failure stay
            // visible above it.
            if (error != null) {
                Spacer(Modifier.height(18.dp))
                BasicText("BOOT FAILED", style = Ambient.caption.copy(color = Ambient.bad))
                Spacer(Modifier.height(4.dp))
                BasicText(error, style = Ambient.readout.copy(color = Ambient.bad))
            }
        }
    }
}

@Composable
private fun StageRow(stage: MachineController.BootStage) {
    val alpha by animateFloatAsState(
        targetValue = 1f,
        animationSpec = spring(stiffness = 300f),
        label = "stageAppear",
    )

    // Only two state strings have their own colour. READY and UNAVAILABLE match exactly, and any
    // other value, including an unknown one, falls to the bad colour.
    val color = when (stage.state) {
        "READY" -> Ambient.ok
        "UNAVAILABLE" -> Ambient.warn
        else -> Ambient.bad
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().alpha(alpha),
        horizontalArrangement = Arrangement.Start,
    ) {
        // A weight of 1 gives the name all the width that is left, which pushes the dots and the
        // state label to the right edge.
        BasicText(stage.name, style = Ambient.readout.copy(fontSize = 13.sp), modifier = Modifier.weight(1f))
        BasicText("." .repeat(3), style = Ambient.readout.copy(color = Ambient.textFaint, fontSize = 13.sp))
        Spacer(Modifier.width(6.dp))
        // READY is shown as OK, and every other state string is printed unchanged. For example,
        // UNAVAILABLE appears as written, in the warn colour.
        BasicText(stage.state.let { if (it == "READY") "OK" else it }, style = Ambient.readout.copy(color = color, fontSize = 13.sp))
    }
}
