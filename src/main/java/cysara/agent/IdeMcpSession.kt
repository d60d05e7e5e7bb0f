package cysara.agent

import kotlinx.serialization.json.JsonObject

/** An MCP server description together with the callback that shuts it down. */
class IdeMcpSession(val server: JsonObject, val close: () -> Unit)
