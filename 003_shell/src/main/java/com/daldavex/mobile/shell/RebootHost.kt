package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Reboot action shaped as a suspend block that takes a scope.
 */
internal class RebootHost(
    private val host: MachineHost,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspend block given a coroutine scope; the scope is unused and the call just
     * reboots the host.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        host.reboot()
    }
}
