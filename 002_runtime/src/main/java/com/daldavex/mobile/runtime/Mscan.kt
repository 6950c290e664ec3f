/*
 * Builds the placeholder record for a slot with no provider: a count of zero, state and provider
 * both UNAVAILABLE, and the class as the enum constant's name.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun absentSlot(slot: String, mscanClass: MscanClass): JsonObject =
    buildJsonObject {
        put("slot", slot)
        put("provider_count", 0)
        put("state", "UNAVAILABLE")
        put("provider", "UNAVAILABLE")
        put("class", mscanClass.name)
    }
