@file:JvmName("ClubApiKt")

package cysara.license

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The string value at [key], or null when it is absent, explicitly `null`, or not a primitive. */
fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it is JsonNull == false }?.content

/** The nested object at [key], or null. */
fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

/** The array at [key], or empty. */
fun JsonObject.list(key: String): List<JsonElement> = (get(key) as? JsonArray) ?: emptyList()
