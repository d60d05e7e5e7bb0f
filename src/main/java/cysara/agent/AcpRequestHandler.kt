/*
 * Contract for serving one inbound ACP method call, returning its JSON result.
 */
package cysara.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun interface AcpRequestHandler {
    fun handle(params: JsonObject, cancellation: AcpCancellation): JsonElement
}
