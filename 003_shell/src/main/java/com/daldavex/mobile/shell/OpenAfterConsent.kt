package com.daldavex.mobile.shell

internal class OpenAfterConsent(private val receiver: ShellState) : (String) -> Unit {
    override fun invoke(p1: String) {
        // The string argument is passed to open unchanged.
        receiver.open(p1)
    }
}
