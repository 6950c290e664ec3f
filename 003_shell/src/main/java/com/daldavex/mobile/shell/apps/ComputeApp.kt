/*
 * Shows the machine's MSCAN summary, its boot time and one row per reported slot. All of it is
 * read from a MachineReadout built from the machine document that host.machine emits. The readout
 * is rebuilt only when a new document arrives.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.MachineReadout
import kotlin.math.roundToInt

@Composable
fun ComputeApp(host: MachineHost) {
    val doc by host.machine.collectAsState()
    val r = remember(doc) { MachineReadout.from(doc) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Card {
            KeyValue("MSCAN", r.mscanSummary)
            KeyValue("Boot", "${r.bootElapsedMs} ms")
        }
        Spacer(Modifier.height(14.dp))
        SectionLabel("SLOTS")
        // With no slots the empty state shows and the loop below draws nothing, so the two never
        // appear together.
        if (r.slots.isEmpty()) {
            EmptyState("slots", "No slots", "The machine has not reported its MSCAN slots yet.")
        }
        // Utilisation is a fraction scaled to a whole percent, so 0.734 gives "73% in use". A null
        // headline or utilisation is dropped, and with both null the subtitle is empty.
        r.slots.forEach { s ->
            ListRow(
                title = "${s.slot}  ·  ${s.provider}",
                subtitle = listOfNotNull(s.headline, s.utilisation?.let { "${(it * 100).roundToInt()}% in use" }).joinToString("  ·  "),
                trailing = { BasicText(s.state, style = Ambient.readout.copy(color = Ambient.stateColour(s.state))) },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
