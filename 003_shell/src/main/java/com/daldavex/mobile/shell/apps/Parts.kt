/*
 * Small Compose building blocks shared by the shell's app screens: a click modifier, a card,
 * key/value and list rows, tabs, an avatar, a text field, an action button and an empty-state
 * block. Colours and text styles come from Ambient, so restyling there changes every piece at
 * once. Each clickable piece remembers its own MutableInteractionSource and passes indication =
 * null, so no ripple is drawn; ListRow instead reads that source's pressed state to animate its
 * scale. The pieces keep no state apart from these remembered sources and animations; callers own
 * every value and receive changes through the lambdas.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph

@Composable
internal fun tap(enabled: Boolean = true, onClick: () -> Unit): Modifier {
    // The source is remembered so the same instance survives recomposition. The returned Modifier
    // starts from a bare Modifier rather than a caller's chain, so callers must combine it
    // themselves. The 48dp minimum height keeps the touch target at least that tall even around
    // shorter content.
    val interaction = remember { MutableInteractionSource() }
    return Modifier
        .defaultMinSize(minHeight = 48.dp)
        .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = { onClick() })
}

@Composable
internal fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the tint follows the 12dp corners, and padding comes after
    // it so the 13dp inset sits inside the tinted area; reordering these would square off or
    // shrink the tint.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Ambient.text.copy(alpha = 0.06f))
            .padding(13.dp),
        content = content,
    )
}

@Composable
internal fun KeyValue(key: String, value: String, colour: Color = Ambient.textHi) {
    // SpaceBetween pushes the key to the left edge and the value to the right, and the 12dp Spacer
    // keeps a gap when both are long. Only the value is capped at two lines. Top alignment lines
    // the key up with the first line of a wrapping value.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        BasicText(key, style = Ambient.label)
        Spacer(Modifier.width(12.dp))
        BasicText(value, style = Ambient.readout.copy(color = colour), maxLines = 2)
    }
}

@Composable
internal fun SectionLabel(text: String) {
    // Both elements are emitted straight into the caller's layout, so the 8dp gap only appears
    // under the text when the caller is a Column.
    BasicText(text, style = Ambient.caption)
    Spacer(Modifier.height(8.dp))
}

/** Horizontal row of text tabs with an accent underline under the selected one. */
@Composable
internal fun Tabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab gets its own remembered interaction source, matched by position in the loop. A
        // selected index outside the list, for example -1, leaves every tab in the off colour with
        // no bar.
        tabs.forEachIndexed { i, label ->
            val on = i == selected
            val interaction = remember { MutableInteractionSource() }
            Column(
                Modifier
                    .clickable(interactionSource = interaction, indication = null) { onSelect(i) }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BasicText(
                    label,
                    style = Ambient.label.copy(
                        color = if (on) Ambient.textHi else Ambient.textLo,
                        fontSize = 13.5.sp,
                    ),
                )
                // The 2dp accent bar is laid out in both states; its width is 0 when the tab is off.
                Spacer(Modifier.height(5.dp))
                Box(
                    Modifier.height(2.dp).width(if (on) 18.dp else 0.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Ambient.accent2),
                )
            }
        }
    }
}

/** Initials on a tinted circle. */
@Composable
internal fun Avatar(initials: String, size: Dp = 38.dp, tint: Color = Ambient.accent) {
    // Clipping before the background makes the tint a circle. The text size follows the avatar
    // size: the default 38dp gives 38 × 0.36 = 13.68sp.
    Box(
        Modifier.size(size).clip(CircleShape).background(tint.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            initials,
            style = Ambient.body.copy(color = Ambient.textHi, fontSize = (size.value * 0.36f).sp),
        )
    }
}

/**
 * Row with optional leading and trailing slots. When clickable it runs a press
 * scale animation; the scale transform doesn't change the layout.
 */
@Composable
internal fun ListRow(
    title: String,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleColour: Color = Ambient.textHi,
    onClick: (() -> Unit)? = null,
) {
    // Pressed state drives the spring target: 0.985 while true, back to 1 otherwise. It is read
    // from the row's interaction source, so it lasts as long as the pointer is down.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = spring(stiffness = 900f),
        label = "rowPress",
    )
    // When onClick is null no clickable is attached, so the interaction source never reports a
    // press and the scale stays at 1.
    Row(
        Modifier.fillMaxWidth()
            .scale(scale)
            .then(
                if (onClick != null) {
                    Modifier.clickable(interactionSource = interaction, indication = null) {
                        onClick()
                    }
                } else Modifier,
            )
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(13.dp))
        }
        // weight(1f) gives the text column whatever width is left after the leading and trailing
        // slots. A long title or subtitle is therefore cut at one line rather than pushing the
        // trailing slot off the row.
        Column(Modifier.weight(1f)) {
            BasicText(title, style = Ambient.body.copy(color = titleColour, fontSize = 16.sp), maxLines = 1)
            if (subtitle != null) BasicText(subtitle, style = Ambient.label.copy(fontSize = 13.5.sp), maxLines = 1)
        }
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            trailing()
        }
    }
}

/** A single-line text field on a soft surface, showing the placeholder while empty. */
@Composable
internal fun Field(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = Ambient.body.copy(fontSize = 16.sp),
) {
    // The caller's modifier goes first, so its size or padding sits outside the rounded tinted
    // surface. The placeholder is drawn only while value is empty and uses the same textStyle with
    // only the colour changed, so it matches the typed text's size. inner() is the editable text
    // itself and must always be called, or nothing can be typed.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Ambient.text.copy(alpha = 0.07f))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = SolidColor(Ambient.accent2),
        decorationBox = { inner ->
            if (value.isEmpty()) BasicText(placeholder, style = textStyle.copy(color = Ambient.textLo))
            inner()
        },
    )
}

/** Tinted action button with an optional leading glyph; dimmed when disabled. */
@Composable
internal fun Action(
    label: String,
    modifier: Modifier = Modifier,
    glyph: String? = null,
    tint: Color = Ambient.accent2,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // With enabled false the clickable ignores taps, the background alpha drops from 0.18 to 0.06,
    // and both the glyph and the label switch to textLo. The caller's modifier comes before the
    // clip, so its size or padding lies outside the tinted shape.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier
            .clip(RoundedCornerShape(11.dp))
            .background(tint.copy(alpha = if (enabled) 0.18f else 0.06f))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = { onClick() })
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            AmbientGlyph(
                glyph,
                16.dp,
                if (enabled) tint else Ambient.textLo,
            )
            Spacer(Modifier.width(8.dp))
        }
        BasicText(
            label,
            style = Ambient.body.copy(
                color = if (enabled) tint else Ambient.textLo,
                fontSize = 15.sp,
            ),
        )
    }
}

/** Centred empty-state block: a glyph, a headline and one detail line. */
@Composable
internal fun EmptyState(glyph: String, title: String, detail: String) {
    // The detail line has no maxLines, so a long message wraps under the headline instead of being
    // cut.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AmbientGlyph(glyph, 28.dp, Ambient.text.copy(alpha = 0.3f))
        Spacer(Modifier.height(14.dp))
        BasicText(title, style = Ambient.body.copy(color = Ambient.text))
        Spacer(Modifier.height(7.dp))
        BasicText(
            detail,
            style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 13.sp),
        )
    }
}
