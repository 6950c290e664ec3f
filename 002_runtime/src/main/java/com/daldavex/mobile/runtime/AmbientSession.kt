/*
 * Holds one session record and converts it to and from a JSON object with snake_case keys; toJson
 * writes the same keys that fromJson reads, so renaming a key in one means changing it in the
 * other.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A named identity on the machine, with its lock state and timestamps.
 */
data class AmbientSession(
    val siloId: String,
    val displayName: String,
    val state: SessionState,
    val startedAt: String,
    val lastUnlockAt: String?,
) {
    /**
     * A null lastUnlockAt is written as a JSON null, not left out.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("silo_id", siloId)
        put("display_name", displayName)
        put("state", state.wire)
        put("started_at", startedAt)
        put("last_unlock_at", lastUnlockAt)
    }

    /**
     * The state string is passed to valueOf, so it must match a SessionState constant name
     * exactly; any other text throws IllegalArgumentException.
     */
    companion object {
        /** A missing state is read as locked. */
        fun fromJson(o: JsonObject) = AmbientSession(
            siloId = o.str("silo_id"),
            displayName = o.str("display_name"),
            state = SessionState.valueOf(o.strOrNull("state") ?: SessionState.LOCKED.wire),
            startedAt = o.str("started_at"),
            lastUnlockAt = o.strOrNull("last_unlock_at"),
        )
    }
}
