package cysara.agent

import kotlinx.serialization.json.JsonObject

/** Resolution of one prompt turn. */
data class PromptResult(val stopReason: String, val usage: JsonObject?)
