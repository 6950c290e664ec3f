package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Boot action shaped as a suspend block that takes a scope.
 */
internal class PowerOn(
    private val host: MachineHost,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspend block given a coroutine scope; the scope is unused and the call just
     * boots the host.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        host.boot()
    }
}
