package com.daldavex.mobile.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.daldavex.mobile.desktop.companion.CompanionSize
import com.daldavex.mobile.desktop.companion.Glance
import com.daldavex.mobile.desktop.companion.LineBar
import kotlinx.coroutines.cancel
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CompanionTest {
    @Test
    fun `the Bar's keys and the Panel's Nova show only while the owner is unlocked`() {
        lateinit var machine: DesktopMachine
        try {
            runComposeUiTest {
                setContent {
                    machine = rememberDesktopMachine()
                    Column {
                        Box(Modifier.height(CompanionSize.BAR.height)) { LineBar(machine) }
                        Box(Modifier.height(CompanionSize.PANEL.height)) { Glance(machine) {} }
                    }
                }
                fun shown(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
                val keys = { onAllNodes(hasText("5") and hasClickAction()).fetchSemanticsNodes().size }

                assertEquals(2, shown("the phone is new"))
                assertEquals(0 to 0, keys() to shown("Ask Nova"))
                runOnIdle { machine.host.enrol("silo-1", "Ada", "2468") }
                waitForIdle()
                assertEquals(1 to 1, keys() to shown("Ask Nova"))
                runOnIdle { machine.host.lock() }
                waitForIdle()
                assertEquals(2, shown("the phone is locked"))
                assertEquals(0 to 0, keys() to shown("Ask Nova"))
            }
        } finally {
            machine.scope.cancel()
        }
    }

    @Test
    fun `sizes stop at the ends, fit the screen down to Bar and fall back to Panel`() {
        assertEquals(CompanionSize.HANDSET, CompanionSize.HANDSET.larger())
        assertEquals(CompanionSize.BAR, CompanionSize.BAR.smaller())
        assertEquals(CompanionSize.PANEL, CompanionSize.HANDSET.fitting(600f))
        assertEquals(CompanionSize.BAR, CompanionSize.PHONE.fitting(100f))
        assertEquals(CompanionSize.PANEL, CompanionSize.byName("nonsense"))
        assertEquals(CompanionSize.PHONE, CompanionSize.byName("PHONE"))
    }
}
