/*
 * Stores agent settings as application state in which lists are kept as strings, and turns them
 * into typed views. Every derived getter re-reads and decodes the stored text on each access, so
 * it always reflects the latest state. record and forget rewrite the whole registered-agent string
 * and then call AgentKindsListener.changed(). parseServers checks each MCP server entry in turn,
 * fills in default fields and throws on the first invalid entry.
 */
package cysara.agent

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import cysara.CysaraBundle

/**
 * Application-level settings for agent sessions.
 *
 * [agents] is the built-in [AgentKind.BUILT_IN] plus the registered custom
 * agents.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "CysaraAgentSettings", storages = [Storage("cysara-agent.xml")])
class AgentSettings : SimplePersistentStateComponent<AgentSettings.State>(State()) {
    /**
     * Each field holds a string or a boolean; lists are stored as JSON text or as separated text,
     * and the getters below decode them.
     */
    class State : BaseState() {
        var kind by string(AgentKind.CLAUDE.id)
        var installedAgents by string("[]")
        var mcpServers by string("[]")
        var additionalDirectories by string("")
        var attachCurrentFile by property(false)
        var ideMcpServer by property(true)
        var guided by property(false)
        var onboarded by string("")
    }

    /**
     * A null kind falls back to the Claude id, and the result always passes through migrateId so
     * older ids map to current ones.
     */
    val kindId: String
        get() = AgentKind.migrateId(state.kind ?: AgentKind.CLAUDE.id)

    /**
     * For example, "a,,b" yields ["a","b"] after migration, and an empty or null value yields an
     * empty list.
     */
    val onboardedIds: List<String>
        get() = (state.onboarded ?: "").split(',').filter { it.isNotEmpty() }.map(AgentKind::migrateId)

    /** User-registered agents (built-ins are not stored). */
    val installed: List<AgentKind>
        get() = AgentRegistry.decode(state.installedAgents ?: "[]")

    /**
     * Built-ins first (a registered entry with the same id replaces the
     * built-in but keeps its title), then the other registered agents.
     */
    val agents: List<AgentKind>
        get() {
            val registered = installed
            val builtIn = AgentKind.BUILT_IN.map { b -> registered.firstOrNull { it.id == b.id }?.copy(title = b.title) ?: b }
            val extra = registered.filter { i -> AgentKind.BUILT_IN.none { it.id == i.id } }
            return builtIn + extra
        }

    fun agent(id: String): AgentKind? = agents.firstOrNull { it.id == id }

    /** Registers [kind]. Idempotent by id (same id replaces). */
    fun record(kind: AgentKind) {
        // The old entry is filtered out and the new one appended, so re-recording an id moves that
        // agent to the end of the registered list.
        state.installedAgents = AgentRegistry.encode(installed.filter { it.id != kind.id } + kind)
        AgentKindsListener.changed()
    }

    /** Forgets a registered agent by id. */
    fun forget(id: String) {
        state.installedAgents = AgentRegistry.encode(installed.filter { it.id != id })
        AgentKindsListener.changed()
    }

    /**
     * One directory per line; whitespace is trimmed and blank lines are dropped.
     */
    val directories: List<String>
        get() = (state.additionalDirectories ?: "").lines().map(String::trim).filter(String::isNotEmpty)

    /**
     * Nothing is cached: each read parses the stored text again and throws if it fails validation.
     */
    val servers: JsonArray
        get() = parseServers(state.mcpServers ?: "[]")

    companion object {
        fun getInstance(): AgentSettings = service()

        /**
         * Parses and validates a JSON array of MCP server configurations. A
         * blank string yields an empty array. Throws IllegalArgumentException
         * describing the first invalid entry.
         */
        fun parseServers(text: String): JsonArray {
            if (text.isBlank()) return JsonArray(emptyList())
            val parsed = Json.parseToJsonElement(text) as? JsonArray
                ?: throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.array"))
            return parsed.mapIndexed { i, entry ->
                val o = entry as? JsonObject
                    ?: throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.entry", i + 1))
                // Every entry needs a name whatever its type; the entry number in the error
                // message counts from 1.
                if (o.string("name").isEmpty()) throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.entry", i + 1))
                // A missing or empty type is treated as stdio.
                when (o.string("type")) {
                    "", "stdio" -> {
                        if (o.string("command").isEmpty()) throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.entry", i + 1))
                        // Stdio entries drop the type key and always carry args and env, each
                        // defaulting to an empty array.
                        JsonObject(o - "type" + ("args" to (o["args"] ?: JsonArray(emptyList()))) + ("env" to (o["env"] ?: JsonArray(emptyList()))))
                    }
                    "sse", "http" -> {
                        if (o.string("url").isEmpty()) throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.entry", i + 1))
                        // sse and http entries keep their type and gain an empty headers array
                        // when none is given.
                        JsonObject(o + ("headers" to (o["headers"] ?: JsonArray(emptyList()))))
                    }
                    else -> throw IllegalArgumentException(CysaraBundle.message("agent.settings.mcp.entry", i + 1))
                }
            }.let(::JsonArray)
        }
    }
}
