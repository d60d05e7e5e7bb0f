package cysara.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A way for the user to authenticate. */
data class AuthMethod(
    val id: String,
    val name: String,
    val description: String,
    /** `"agent"` by default, or `"terminal"` (run an interactive command) whenever [command] is set. */
    val type: String,
    /** The command to spawn in a terminal, for [type] `"terminal"`. */
    val command: List<String>,
    val env: Map<String, String>,
    /**
     * True if this is an API-key _input_ flow whose value [type] doesn't say. Signalled by a
     * `_meta["api-key"]` object; presence-only.
     */
    val apiKey: Boolean,
) {
    /**
     * Returns [name] so a picker can show the method directly.
     */
    override fun toString(): String = name

    companion object {
        /**
         * Parse an `AuthMethod` object. A `"terminal"` method without `_meta["terminal-auth"]`
         * runs [agentCommand] followed by its `args`.
         */
        fun parse(o: JsonObject, agentCommand: List<String>): AuthMethod {
            // A missing or empty `type` falls back to `"agent"`.
            val type = o.string("type").ifEmpty { "agent" }
            val terminalAuth = o.obj("_meta")?.obj("terminal-auth")
            val command =
                when {
                    // Explicit `_meta["terminal-auth"]` takes precedence over [type], so its own
                    // command replaces the agent command and any top-level `args` are ignored.
                    terminalAuth != null ->
                        buildList {
                            add(terminalAuth.string("command"))
                            (terminalAuth["args"] as? JsonArray)?.forEach { add(it.jsonPrimitive.content) }
                        }
                    type == "terminal" ->
                        agentCommand + ((o["args"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList())
                    else -> emptyList()
                }
            // A top-level `env` object wins outright over the terminal-auth one; the two are never
            // merged. Non-primitive or null values become empty strings.
            val env =
                (o.obj("env") ?: terminalAuth?.obj("env") ?: emptyMap())
                    .mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" }
            return AuthMethod(
                id = o.string("id"),
                name = o.string("name"),
                description = o.string("description"),
                type = if (command.isNotEmpty()) "terminal" else type,
                command = command,
                env = env,
                apiKey = o.obj("_meta")?.obj("api-key") != null,
            )
        }
    }
}
