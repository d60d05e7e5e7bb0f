package cysara.agent

import kotlinx.serialization.json.JsonObject

// The accessors of AcpClient.kt in call form, `string(o, "key")`; kept in their own file, where
// their JVM signatures do not meet the extensions'.

internal fun string(o: JsonObject, key: String): String = o.string(key)
/**
 * Each delegates to the extension of the same name and adds nothing of its own.
 */
internal fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)
internal fun array(o: JsonObject, key: String): List<JsonObject> = o.array(key)
internal fun int(o: JsonObject, key: String): Int? = o.int(key)
