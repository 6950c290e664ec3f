/*
 * Draws two power-state screens: a shutdown progress view built from the stages that have stopped
 * so far, and a powered-down view whose taps go to caller-supplied callbacks. ShutdownScreen turns
 * the stage count into a shrinking bar measured against the full shutdown sequence, then lists
 * each stage through StoppedRow. PoweredDownScreen keeps no state of its own; its two tap targets
 * only invoke onPowerOn or onReturnToHost, so any change of machine state is up to the caller.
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.runtime.AMBIENT_MOBILE_SHUTDOWN_SEQUENCE
import com.daldavex.mobile.runtime.MachineController
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.AmbientMark

/** Shutdown progress: the remaining share of the shutdown sequence and each stage as it stops. */
@Composable
fun ShutdownScreen(
    stages: List<MachineController.BootStage>,
    modifier: Modifier = Modifier,
) {
    // Converted to Float so the division below yields a fraction rather than integer division.
    val total = AMBIENT_MOBILE_SHUTDOWN_SEQUENCE.size.toFloat()
    // The bar shows the share of the sequence not yet stopped. For example, with 8 stages in the
    // sequence and 2 reported, 1 - 2/8 = 0.75, so the bar is three-quarters full. If more stages
    // are reported than the sequence holds, the result is clamped to 0. The spring eases the bar
    // from one target to the next each time the stages list grows.
    val remaining by animateFloatAsState(
        targetValue = (1f - (stages.size / total)).coerceIn(0f, 1f),
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 220f),
        label = "shutdownRemaining",
    )
    val fade = rememberInfiniteTransition(label = "fade")
    // Pulses the mark's opacity from 0.85 down to 0.35 and back, 1400 ms each way. This gives a
    // 2800 ms cycle that repeats for as long as the screen stays in composition.
    val markAlpha by fade.animateFloat(
        initialValue = 0.85f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(animation = tween(1400, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
        label = "markAlpha",
    )

    Box(
        modifier = modifier.fillMaxSize().background(Ambient.void),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 34.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AmbientMark(size = 48.dp, alpha = markAlpha)
            Spacer(Modifier.height(20.dp))
            BasicText("AMBIENT", style = Ambient.wordmark)
            Spacer(Modifier.height(6.dp))
            BasicText("SHUTTING DOWN", style = Ambient.sub)

            Spacer(Modifier.height(26.dp))
            // Fixed 220 by 3 dp track in faint accent. The rounded clip also trims the gradient
            // fill drawn inside it.
            Box(
                modifier = Modifier.width(220.dp).height(3.dp).clip(RoundedCornerShape(3.dp)).background(Ambient.accent.copy(alpha = 0.18f)),
            ) {
                // The fill's width is the animated remaining fraction of the track's width.
                // fillMaxSize then stretches it to the track's full 3 dp height.
                Box(
                    modifier = Modifier.fillMaxWidth(fraction = remaining).fillMaxSize().background(
                        Brush.horizontalGradient(colors = listOf(Ambient.accent, Ambient.accent2)),
                    ),
                )
            }

            Spacer(Modifier.height(26.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // One row per reported stage, in list order, so the caller's ordering decides the
                // order shown on screen.
                stages.forEach { stage -> StoppedRow(stage = stage) }
            }
        }
    }
}

@Composable
private fun StoppedRow(stage: MachineController.BootStage) {
    val appear by animateFloatAsState(
        targetValue = 1f,
        animationSpec = spring(stiffness = 300f),
        label = "stopAppear",
    )
    Row(
        modifier = Modifier.fillMaxWidth().alpha(appear),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the name take all spare width, which pushes the dots and state text to the
        // right edge.
        BasicText(stage.name, modifier = Modifier.weight(1f), style = Ambient.readout.copy(fontSize = 13.sp))
        BasicText("...", style = Ambient.readout.copy(color = Ambient.textFaint, fontSize = 13.sp))
        Spacer(Modifier.width(6.dp))
        // A stage whose state is exactly "OFFLINE" reads STOPPED in textLo. Any other state string
        // is shown as-is in the warn color.
        BasicText(
            if (stage.state == "OFFLINE") "STOPPED" else stage.state,
            style = Ambient.readout.copy(color = if (stage.state == "OFFLINE") Ambient.textLo else Ambient.warn, fontSize = 13.sp),
        )
    }
}

/** The machine is off; the handset itself is still running. */
@Composable
fun PoweredDownScreen(
    onPowerOn: () -> Unit,
    onReturnToHost: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize().background(Ambient.void),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AmbientMark(size = 40.dp, alpha = 0.45f)
            Spacer(Modifier.height(18.dp))
            BasicText("AMBIENT IS OFF", style = Ambient.sub)
            Spacer(Modifier.height(10.dp))
            BasicText(
                "The machine has shut down cleanly. The handset itself is still on.",
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 13.sp),
            )

            Spacer(Modifier.height(34.dp))
            // Remembered so the same interaction source survives recomposition. With indication
            // set to null, the button shows no press feedback.
            val powerSource = remember { MutableInteractionSource() }
            // 84 dp circular power button. Clip comes before background and border, so both follow
            // the circle's outline.
            Box(
                modifier = Modifier.size(84.dp).clip(CircleShape).background(Ambient.accent.copy(alpha = 0.12f))
                    .border(1.dp, Ambient.accent2.copy(alpha = 0.55f), CircleShape)
                    .clickable(interactionSource = powerSource, indication = null, onClick = onPowerOn),
                contentAlignment = Alignment.Center,
            ) {
                AmbientGlyph("power", size = 34.dp, tint = Ambient.accent2)
            }
            Spacer(Modifier.height(12.dp))
            BasicText("POWER ON", style = Ambient.caption.copy(color = Ambient.accent2))

            Spacer(Modifier.height(30.dp))
            // Separate remembered source for the text link, which also has no press indication. A
            // tap only forwards to onReturnToHost.
            val returnSource = remember { MutableInteractionSource() }
            BasicText(
                "Return to host",
                style = Ambient.body.copy(color = Ambient.textFaint, fontSize = 14.5.sp),
                modifier = Modifier.clickable(interactionSource = returnSource, indication = null, onClick = onReturnToHost),
            )
        }
    }
}
