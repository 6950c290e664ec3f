package com.daldavex.mobile.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.daldavex.mobile.desktop.devconsole.DevConsole
import com.daldavex.mobile.desktop.devconsole.DevicePreset
import com.daldavex.mobile.runtime.device.CallState
import com.daldavex.mobile.shell.rememberShellState
import kotlinx.coroutines.cancel
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DevConsoleTest {
    @Test
    fun `Ring this machine puts Alex Example's call on the telephony and the readout`() {
        lateinit var machine: DesktopMachine
        try {
            runComposeUiTest {
                setContent {
                    machine = rememberDesktopMachine()
                    DevConsole(machine.devices, machine.notifications, machine.lineAuthority, machine.rtc,
                        rememberShellState(), machine.host, machine.scope, DevicePreset.STANDARD, onPreset = {})
                }
                onNode(hasText("Ring this machine")).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("incoming  Alex Example")).fetchSemanticsNodes().isNotEmpty() }
            }
            val call = machine.devices.telephony.active.value
            assertEquals(CallState.INCOMING to "Alex Example", call?.state to call?.displayName)
        } finally {
            machine.scope.cancel()
        }
    }
}
