/*
 * Suspend action that passes the muted flag for the captured call's id to the host's telephony;
 * the scope argument is unused.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call
import kotlinx.coroutines.CoroutineScope

internal class SetCallMuted(
    private val host: MachineHost,
    private val liveCall: Call,
    private val muted: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when telephony is null.
        host.telephony?.setMuted(liveCall.id, muted)
    }
}
