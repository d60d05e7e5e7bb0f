/*
 * Reads typed values out of JSON payloads without throwing. When a key is missing or holds another
 * JSON type, each accessor falls back to an empty string, null, false or an empty list, and has
 * walks a nested key path.
 */
package cysara.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Convenience accessors for [JsonObject] payloads. */
internal fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
/**
 * Array elements that are not objects are silently dropped.
 */
internal fun JsonObject.array(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
internal fun JsonObject.bool(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

/** True if the nested [path] leads to an object or to a `true` primitive. */
internal fun JsonObject?.has(vararg path: String): Boolean {
    var cur: Any? = this
    // A missing key or a non-object step makes cur null, and every later step then stays null.
    for (p in path) cur = (cur as? JsonObject)?.get(p)
    // For example, has("a","b") on {"a":{"b":"yes"}} is false, because "yes" does not parse as a
    // boolean.
    return cur is JsonObject || (cur as? JsonPrimitive)?.booleanOrNull == true
}
