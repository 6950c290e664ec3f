/*
 * No-argument callback that forwards each invocation to the shell's goHome.
 */
package com.daldavex.mobile.shell

internal class GoHome(private val shell: ShellState) : () -> Unit {
    override fun invoke() {
        shell.goHome()
    }
}
