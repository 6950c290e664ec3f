/*
 * Feeds parsed JSON into MachineReadout.from and checks the flat readout the shell displays. The
 * tests cover a null input and one full summary with three valid slots and one entry that is not
 * an object.
 */
package com.daldavex.mobile.shell

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MachineReadoutTest {
    @Test
    fun `nothing yet is the empty readout`() {
        // A missing summary must produce the shared EMPTY readout rather than a partly filled one.
        assertEquals(MachineReadout.EMPTY, MachineReadout.from(null))
    }

    @Test
    fun `a summary flattens into slots, headlines and summaries`() {
        val doc = Json.parseToJsonElement(
            """
            {"enum_id": "EVM-1", "lifecycle_state": "ONLINE", "session": "0123456789",
             "ambient_network": {"state": "UNAVAILABLE", "detail": "no peer"},
             "MSCAN": {
               "S0": {"state": "ONLINE", "provider": "disk", "capacity_bytes": 1610612736},
               "M0": {"state": "ONLINE", "provider": "ram", "capacity_bytes": 0, "logical_processors": 8},
               "N0": {"state": "DEGRADED", "provider_count": 2, "utilization_percent": 75},
               "X0": "not a slot"
             }}
            """,
        ) as JsonObject
        val r = MachineReadout.from(doc)
        // Slots come back sorted by name, and the X0 entry is dropped because its value is a
        // string rather than an object.
        assertEquals(listOf("M0", "N0", "S0"), r.slots.map { it.slot })
        // M0 is headlined by its 8 logical processors even though its capacity is 0, and S0's
        // 1610612736 bytes divided by 1073741824 gives 1.50 GiB.
        assertEquals(listOf("8 threads", "2 interfaces", "1.50 GiB"), r.slots.map { it.headline })
        assertEquals(0.75f, r.slots[1].utilisation)
        // Only S0 and M0 are ONLINE; N0 is DEGRADED, so two of three are counted.
        assertEquals("2 of 3 slots online", r.mscanSummary)
        assertEquals("M0 8 threads  ·  S0 1.50 GiB", r.storageSummary)
        // The ten-character session comes back cut to its first eight characters.
        assertEquals("01234567", r.session)
        assertEquals("UNAVAILABLE", r.machineModel)
        assertEquals("UNAVAILABLE", r.coupling)
        assertNull(r.ambientPeer)
        // The summary carries no boot timing, and the expected readout is "0".
        assertEquals("0", r.bootElapsedMs)
    }
}
