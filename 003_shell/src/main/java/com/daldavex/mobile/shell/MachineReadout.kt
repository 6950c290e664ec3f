/*
 * Turns an optional JSON summary document into a flat, display-ready data class for the Machine
 * screen. from() reads top-level string fields, three nested objects (ambient network, coupling,
 * performance) and an MSCAN object whose entries become sorted slot rows. The online count and the
 * memory/storage line are derived from those rows, so the slots are built first. Missing keys or
 * values of the wrong JSON type fall back to placeholder strings instead of throwing.
 */
package com.daldavex.mobile.shell

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Everything the Machine screen renders, flattened out of a summary document.
 *
 * The helpers substitute "UNAVAILABLE" for a key that is missing rather than failing on a
 * malformed document.
 */
data class MachineReadout(
    val enumId: String,
    val enumIdState: String,
    val machineModel: String,
    val generation: String,
    val lifecycle: String,
    val health: String,
    val session: String,
    val ambientNetwork: String,
    val ambientNetworkDetail: String,
    val ambientPeer: String?,
    val coupling: String,
    val couplingDetail: String,
    val mscanSummary: String,
    val storageSummary: String,
    val slots: List<SlotReadout>,
    /** `performance.boot_elapsed_ms` from the summary document. */
    val bootElapsedMs: String,
) {
    /** One MSCAN slot entry. */
    data class SlotReadout(
        val slot: String,
        val state: String,
        val provider: String,
        val headline: String,
        val utilisation: Float?,
    )

    /**
     * EMPTY and from() are the only ways the shown code builds a readout; gib and field are
     * private helpers used only by from().
     */
    companion object {
        /** What the screen shows before any summary document has arrived. */
        val EMPTY = MachineReadout(
            enumId = "UNAVAILABLE",
            enumIdState = "UNAVAILABLE",
            machineModel = "UNAVAILABLE",
            generation = "0",
            lifecycle = "OFFLINE",
            health = "OFFLINE",
            session = "UNAVAILABLE",
            ambientNetwork = "UNAVAILABLE",
            ambientNetworkDetail = "the machine has not booted",
            ambientPeer = null,
            coupling = "UNAVAILABLE",
            couplingDetail = "",
            mscanSummary = "UNAVAILABLE",
            storageSummary = "",
            slots = emptyList(),
            bootElapsedMs = "0",
        )

        /** Flattens a canonical summary document. `null` (nothing has arrived yet) is [EMPTY]. */
        fun from(doc: JsonObject?): MachineReadout {
            if (doc == null) return EMPTY
            // A section that is absent or is not a JSON object becomes null here, and each use
            // below supplies its own default.
            val ambientNetwork = doc["ambient_network"] as? JsonObject
            val coupling = doc["coupling"] as? JsonObject
            val mscan = doc["MSCAN"] as? JsonObject
            val performance = doc["performance"] as? JsonObject

            // Entries whose value is not an object are dropped. Sorting is by string, so "M10"
            // sorts before "M2".
            val slots = mscan?.mapNotNull { (slot, element) ->
                val health = element as? JsonObject ?: return@mapNotNull null
                val state = health.field("state")
                // A non-numeric or absent capacity becomes null, which skips the capacity headline
                // rather than failing.
                val capacity = (health["capacity_bytes"] as? JsonPrimitive)
                    ?.content
                    ?.toLongOrNull()
                val threads = (health["logical_processors"] as? JsonPrimitive)?.content
                val providerCount = (health["provider_count"] as? JsonPrimitive)?.content
                // The percent is kept as parsed; a value of 75 becomes a utilisation of 0.75
                // below.
                val utilization = (health["utilization_percent"] as? JsonPrimitive)
                    ?.content
                    ?.toFloatOrNull()
                SlotReadout(
                    slot = slot,
                    state = state,
                    provider = health.field("provider"),
                    headline = when {
                        // Headline precedence is positive capacity, then thread count, then a
                        // nonzero provider count, then the bare state. A capacity of 1610612736
                        // bytes shows as "1.50 GiB".
                        capacity != null && capacity > 0 -> gib(capacity)
                        // Any present thread count wins here, including "0".
                        threads != null -> "$threads threads"
                        providerCount != null && providerCount != "0" -> "$providerCount interfaces"
                        else -> state
                    },
                    utilisation = utilization?.let { it / 100f },
                )
            }.orEmpty().sortedBy { it.slot }

            // Only the exact string "ONLINE" counts, so a slot with a missing state (read as
            // "UNAVAILABLE") counts as offline.
            val online = slots.count { it.state == "ONLINE" }
            val memory = slots.firstOrNull { it.slot == "M0" }
            val storage = slots.firstOrNull { it.slot == "S0" }
            // field() never returns null, so the ?: defaults below apply only when the whole
            // section object is missing. An ambient_network object without a detail shows
            // "UNAVAILABLE" rather than "not probed".
            return MachineReadout(
                enumId = doc.field("enum_id"),
                enumIdState = doc.field("enum_id_state"),
                machineModel = doc.field("machine_model"),
                generation = doc.field("generation"),
                lifecycle = doc.field("lifecycle_state"),
                health = doc.field("health"),
                session = doc.field("session").take(8),
                ambientNetwork = ambientNetwork?.field("state") ?: "UNAVAILABLE",
                ambientNetworkDetail = ambientNetwork?.field("detail") ?: "not probed",
                ambientPeer = ambientNetwork?.get("peer")?.let { (it as? JsonPrimitive)?.contentOrNull },
                coupling = coupling?.field("state") ?: "UNAVAILABLE",
                couplingDetail = coupling?.field("detail").orEmpty(),
                mscanSummary = "${online} of ${slots.size} slots online",
                storageSummary = buildString {
                    // With both slots present the result reads "M0 <headline>  ·  S0 <headline>".
                    // With neither present it is empty.
                    if (memory != null) append("M0 ${memory.headline}")
                    if (storage != null) {
                        // The separator is added only when M0 text already precedes it.
                        if (isNotEmpty()) append("  ·  ")
                        append("S0 ${storage.headline}")
                    }
                },
                slots = slots,
                bootElapsedMs = performance?.field("boot_elapsed_ms") ?: "0",
            )
        }

        /** Formats a byte count as GiB with two decimals, truncated. */
        private fun gib(bytes: Long): String =
            "${bytes * 100 / (1024L * 1024L * 1024L) / 100}.${
                "${bytes * 100 / (1024L * 1024L * 1024L) % 100}".padStart(2, '0')
            } GiB"

        /**
         * A JSON null is a JsonPrimitive whose content is "null", so it comes through as that
         * text. The peer field above uses contentOrNull, which maps JSON null to Kotlin null
         * instead.
         */
        private fun JsonObject.field(key: String): String =
            (this[key] as? JsonPrimitive)?.content ?: "UNAVAILABLE"
    }
}
