/*
 * Suspend action that answers the captured call by its id through the host's telephony; the scope
 * argument is ignored.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call
import kotlinx.coroutines.CoroutineScope

internal class AnswerCall(
    private val host: MachineHost,
    private val liveCall: Call,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when telephony is null.
        host.telephony?.answer(liveCall.id)
    }
}
