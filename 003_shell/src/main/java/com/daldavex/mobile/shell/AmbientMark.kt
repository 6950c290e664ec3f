package com.daldavex.mobile.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

/** The Ambient mark. A placeholder until the drawn mark exists: one solid accent disc. */
@Composable
fun AmbientMark(size: Dp, modifier: Modifier = Modifier, alpha: Float = 1f) {
    // Alpha is applied before the clip and the fill, so the whole disc fades. The clip before the
    // background makes the fill round.
    Box(modifier.size(size).alpha(alpha).clip(CircleShape).background(Ambient.accent))
}
