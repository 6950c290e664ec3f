/*
 * Suspend action that asks the host's telephony to switch the captured call's audio to the given
 * route; the scope argument is ignored.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.AudioRoute
import com.daldavex.mobile.runtime.device.Call
import kotlinx.coroutines.CoroutineScope

internal class SetCallRoute(
    private val host: MachineHost,
    private val liveCall: Call,
    private val route: AudioRoute,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When telephony is null, no route change is requested.
        host.telephony?.setRoute(liveCall.id, route)
    }
}
