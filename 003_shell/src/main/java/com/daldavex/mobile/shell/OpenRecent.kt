package com.daldavex.mobile.shell

internal class OpenRecent(private val shell: ShellState) : (String) -> Unit {
    override fun invoke(appId: String) {
        // The string argument is passed to open unchanged.
        shell.open(appId)
    }
}
