/*
 * Holds a machine's identity record, converts it to and from JSON with snake_case keys, and mints
 * fresh identities from a Clock and an IdGenerator.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Machine identity. The ENUM is minted locally with state `LOCAL`.
 */
data class MachineIdentity(
    val machineId: String,
    val machineModel: String,
    val version: String,
    val generation: Int,
    val createdAt: String,
    val enumId: String,
    val enumIdState: String,
) {
    /**
     * Key names here must match those read in fromJson, or stored identities will not round-trip.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("machine_id", machineId)
        put("machine_model", machineModel)
        put("version", version)
        put("generation", generation)
        put("created_at", createdAt)
        put("enum_id", enumId)
        put("enum_id_state", enumIdState)
    }

    companion object {
        const val ENUM_LOCAL = "LOCAL"
        const val ENUM_RATIFIED = "RATIFIED"
        const val MODEL = "Ambient eVM Mobile"
        const val VERSION = "1.0.0-dev"

        /**
         * An absent enum_id_state is taken as ENUM_LOCAL, so records without that key still load.
         */
        fun fromJson(o: JsonObject): MachineIdentity = MachineIdentity(
            machineId = o.str("machine_id"),
            machineModel = o.str("machine_model"),
            version = o.str("version"),
            generation = o.int("generation"),
            createdAt = o.str("created_at"),
            enumId = o.str("enum_id"),
            enumIdState = o.strOrNull("enum_id_state") ?: ENUM_LOCAL,
        )

        /** Mints a fresh local identity. */
        fun mint(clock: Clock, ids: IdGenerator): MachineIdentity {
            // A single UUID feeds both identifiers, so enumId is derived from the same value as
            // machineId's suffix.
            val uuid = ids.uuid4()
            // Example: uuid 1234abcd-56ef-... loses its hyphens, keeps its first 12 characters and
            // is uppercased, giving ENUM-MOB-1234ABCD56EF; generation starts at 0.
            return MachineIdentity(
                machineId = "evm-mobile-$uuid",
                machineModel = MODEL,
                version = VERSION,
                generation = 0,
                createdAt = clock.nowUtcIso(),
                enumId = "ENUM-MOB-${uuid.replace("-", "").take(12).uppercase()}",
                enumIdState = ENUM_LOCAL,
            )
        }
    }
}
