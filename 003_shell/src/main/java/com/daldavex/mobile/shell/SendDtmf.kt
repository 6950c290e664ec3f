/*
 * Suspend action that sends one DTMF digit on the captured call through the host's telephony; the
 * scope argument is unused.
 */
package com.daldavex.mobile.shell

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.Call
import kotlinx.coroutines.CoroutineScope

internal class SendDtmf(
    private val host: MachineHost,
    private val liveCall: Call,
    private val digit: Char,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when telephony is null.
        host.telephony?.sendDtmf(liveCall.id, digit)
    }
}
