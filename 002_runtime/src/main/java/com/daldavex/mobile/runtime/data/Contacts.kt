package com.daldavex.mobile.runtime.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Content of the primitive, or null for JSON null and for the literal string "null". */
private fun JsonPrimitive.contentOrNullIfJsonNull(): String? = if (this is JsonNull) null else content.takeIf { it != "null" }
