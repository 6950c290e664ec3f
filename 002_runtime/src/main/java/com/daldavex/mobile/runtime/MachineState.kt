/*
 * Nullable readers for fields of a parsed JSON object. Each casts the field to the expected JSON
 * type. The required forms fail with IllegalStateException naming the key, and the others return
 * null. The @JvmName pair exposes the same lookups as plain two-argument functions.
 */
package com.daldavex.mobile.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.content ?: error("missing string field '$key'")

fun JsonObject.strOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.content

/**
 * A field that is present but is not a whole number in Int range, such as "2.5", fails the same
 * way as a missing one.
 */
fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.content?.toIntOrNull() ?: error("missing int field '$key'")

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The two-argument forms that the controller and session code call. */
@JvmName("strOrNullOf")
fun strOrNull(o: JsonObject, key: String): String? = o.strOrNull(key)

@JvmName("objOf")
fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)

fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
