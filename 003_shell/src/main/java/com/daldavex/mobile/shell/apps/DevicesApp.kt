/*
 * Shows the machine's device picture in four sections. The ambient network and the action bus
 * coupling come from the MachineReadout, and Bluetooth comes from the host's optional Bluetooth
 * source. The device providers are read one row each, straight from the document's "devices"
 * object. The readout is remembered per document. Missing or wrongly shaped JSON collapses to null
 * and shows as "none" or UNAVAILABLE rather than failing.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun DevicesApp(host: MachineHost) {
    val doc by host.machine.collectAsState()
    val r = remember(doc) { MachineReadout.from(doc) }
    // The readout carries no coupling peer, so it is read off the document itself.
    val couplingPeer = ((doc?.get("coupling") as? JsonObject)?.get("peer") as? JsonPrimitive)?.content
    val survey = doc?.get("devices") as? JsonObject
    // Null when the host has no Bluetooth source, which the card below shows as UNAVAILABLE.
    val bluetooth = host.bluetooth?.bluetooth?.collectAsState()?.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        SectionLabel("AMBIENT NETWORK")
        Card {
            KeyValue("State", r.ambientNetwork, Ambient.stateColour(r.ambientNetwork))
            KeyValue("Detail", r.ambientNetworkDetail)
            KeyValue("Peer", r.ambientPeer ?: "none")
        }
        Spacer(Modifier.height(14.dp))
        SectionLabel("ACTION BUS COUPLING")
        Card {
            KeyValue("State", r.coupling, Ambient.stateColour(r.coupling))
            // A blank coupling detail reads "none", while the ambient network detail above is
            // shown as given.
            KeyValue("Detail", r.couplingDetail.ifBlank { "none" })
            KeyValue("Peer", couplingPeer ?: "none")
        }
        Spacer(Modifier.height(14.dp))
        SectionLabel("BLUETOOTH")
        Card {
            // Checked in order: no source, switched off, on with nothing connected, then one row
            // per connected device under its name.
            when {
                bluetooth == null -> KeyValue("State", "UNAVAILABLE", Ambient.textLo)
                !bluetooth.enabled -> KeyValue("State", "off", Ambient.textLo)
                bluetooth.connected.isEmpty() -> KeyValue("State", "on, nothing connected")
                else -> bluetooth.connected.forEach { d -> KeyValue(d.name, if (d.isAudio) "audio" else "connected", Ambient.ok) }
            }
        }
        Spacer(Modifier.height(14.dp))
        SectionLabel("DEVICE PROVIDERS")
        if (survey.isNullOrEmpty()) {
            BasicText("No device providers reported.", style = Ambient.label)
        }
        survey?.forEach { (id, element) ->
            val reading = element as? JsonObject
            // A provider whose value is not an object reads UNAVAILABLE with an empty subtitle. An
            // object without a primitive state also reads UNAVAILABLE.
            val state = (reading?.get("state") as? JsonPrimitive)?.content ?: "UNAVAILABLE"
            // A degraded reading says why under "reason", a failed measurement under "error".
            val why = (reading?.get("reason") ?: reading?.get("error")) as? JsonPrimitive
            ListRow(
                title = id,
                subtitle = listOfNotNull((reading?.get("provider") as? JsonPrimitive)?.content, why?.content).joinToString("  ·  "),
                trailing = { BasicText(state, style = Ambient.readout.copy(color = Ambient.stateColour(state))) },
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
