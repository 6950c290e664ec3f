package com.daldavex.mobile.shell.apps

import androidx.compose.runtime.MutableState
import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/**
 * Claims the line for this machine and reports the outcome through the given states.
 */
internal class ClaimLine(
    private val host: MachineHost,
    private val number: MutableState<String>,
    private val code: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Every state is written only after claimLine returns, so the previous message and failed flag
     * stay on screen while the claim is in flight.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A non-null result is the problem that kept the claim from going through
        val outcome = host.claimLine(number.value, code.value)
        // A null outcome means the claim succeeded, so failed stays false and the success text
        // shows.
        failed.value = outcome != null
        message.value = outcome ?: "this machine is on the line"
        // The entered code is cleared on success and failure alike, so it is never reused for
        // another attempt.
        code.value = ""
        // Busy is cleared only after every other state is written.
        busy.value = false
    }
}
