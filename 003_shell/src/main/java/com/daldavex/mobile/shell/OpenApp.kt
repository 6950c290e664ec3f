/*
 * Exposes ShellState.open as a plain function that takes an app id.
 */
package com.daldavex.mobile.shell

internal class OpenApp(private val shell: ShellState) : (String) -> Unit {
    override fun invoke(appId: String) = shell.open(appId)
}
