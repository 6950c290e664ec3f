/*
 * Gives composables one ShellState that survives recomposition.
 */
package com.daldavex.mobile.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Unkeyed remember, so the state resets only on leaving composition.
 */
@Composable
fun rememberShellState(): ShellState = remember { ShellState() }
