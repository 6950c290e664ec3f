/*
 * Suspend action that passes the held flag for the captured call to the host's telephony; the
 * scope argument is unused.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call
import kotlinx.coroutines.CoroutineScope

internal class SetCallHeld(
    private val host: MachineHost,
    private val liveCall: Call,
    private val held: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when telephony is null.
        host.telephony?.setHeld(liveCall.id, held)
    }
}
