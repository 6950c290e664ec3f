package com.daldavex.mobile.shell

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The space system bars keep at the top and bottom of the screen; the shell draws its bars inside it. */
data class SafeInsets(val top: Dp, val bottom: Dp)

/** Zero by default, so a shell shown without a device preset draws from the edges. */
val LocalSafeInsets = compositionLocalOf { SafeInsets(0.dp, 0.dp) }
