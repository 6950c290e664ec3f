package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

internal class PowerMenuRestart(
    private val host: MachineHost,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The coroutine scope argument is unused; reboot is requested directly on the host.
        host.reboot()
    }
}
