package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

internal class PowerMenuShutDown(
    private val host: MachineHost,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The coroutine scope argument is unused; shutdown is requested directly on the host.
        host.shutdown()
    }
}
