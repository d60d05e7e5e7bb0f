package cysara.agent

import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import cysara.core.Host

/**
 * One spawned agent process speaking the Agent Client Protocol over newline-delimited
 * JSON-RPC on its stdio.
 *
 * Its `kind` says what it is, and `command` says how to spawn it.
 */
class AcpAgent(
    /** What this agent is. */
    val kind: AgentKind,
    /** How this agent is spawned: the binary, then its arguments. */
    val command: List<String>,
    /** The environment this agent was launched with. */
    private val environment: Map<String, String>,
    workingDirectory: Path,
    private val handler: AcpClientHandler,
    /** This process's interactive terminals, shared across all of its sessions. */
    val terminals: AgentTerminals,
) {
    private val process: Process = try {
        // stderr goes nowhere: buffering it could deadlock the agent, and nothing reads it.
        ProcessBuilder(command)
            .directory(workingDirectory.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .also { it.environment().putAll(environment) }
            .start()
    } catch (e: IOException) {
        // A missing `npx` (no Node) or binary must surface as a message, not a crash.
        throw AcpException(e.message ?: command.first())
    }

    private val connection = AcpConnection(
        process.inputStream.bufferedReader(),
        process.outputStream.writer(),
        ::notification,
        handler::closed,
    ).also { conn ->
        conn.on("session/request_permission") { p, c ->
            val options = p.array("options")
                .map { PermissionOption(it.string("optionId"), it.string("name"), it.string("kind")) }
            // A request with no toolCall still reaches the handler, as an empty object, so the
            // user is asked rather than the request failing.
            val tool = p.obj("toolCall") ?: JsonObject(emptyMap())
            val chosen = handler.requestPermission(tool, options, c)
            buildJsonObject {
                putJsonObject("outcome") {
                    // A null choice is reported as "cancelled", with no optionId.
                    if (chosen == null) put("outcome", "cancelled")
                    else { put("outcome", "selected"); put("optionId", chosen) }
                }
            }
        }
        // File reads are delegated to the handler.
        conn.on("fs/read_text_file") { p, _ ->
            buildJsonObject {
                put("content", handler.readTextFile(p.string("path"), p.int("line"), p.int("limit")))
            }
        }
        // ...and so are writes.
        conn.on("fs/write_text_file") { p, _ ->
            handler.writeTextFile(p.string("path"), p.string("content"))
            // A successful write replies with JSON null as its result.
            JsonNull
        }
        // A request for a structured answer from the user.
        conn.on("elicitation/create") { p, c -> handler.elicit(p, c) }
        // Registration happens before start(), so terminal requests that arrive right after the
        // reader starts already have their handlers.
        terminals.register(conn)
    }.start()

    /** Capabilities and identity, learned at [initialize]. */
    var info: JsonObject = JsonObject(emptyMap())
        private set

    /** The currently-active session. */
    @Volatile var sessionId: String? = null
        private set

    // --- capabilities that GATE the UI (spec: everything optional must be gated) -------------

    val capabilities: JsonObject get() = info.obj("agentCapabilities") ?: JsonObject(emptyMap())

    /** The account methods offered at startup, each carrying its own sign-in `_meta` hint. */
    val authMethods: List<AuthMethod> get() = info.array("authMethods").map { AuthMethod.parse(it, command) }

    /** mid-turn steering arrives as ordinary prompt blocks over this extension request */
    val canSteer: Boolean get() = info.obj("_meta").has("steering", "supported")

    val promptsImages: Boolean get() = capabilities.has("promptCapabilities", "image")
    val embedsContext: Boolean get() = capabilities.has("promptCapabilities", "embeddedContext")

    /** Whether session-scoped request [name] is advertised. */
    fun sessionCapability(name: String): Boolean =
        capabilities.has("sessionCapabilities", name) || (name == "load" && capabilities.has("loadSession"))

    private fun notification(method: String, params: JsonObject) {
        when (method) {
            "session/update" -> params.obj("update")?.let { handler.update(params.string("sessionId"), it) }
            "elicitation/complete" -> handler.elicitationComplete(params.string("elicitationId"))
        }
    }

    // --- lifecycle ---------------------------------------------------------------------------

    fun initialize() {
        info = connection.request("initialize", buildJsonObject {
            put("protocolVersion", 1)
            // The fs methods are routed through the handler, plus extension capabilities.
            putJsonObject("clientCapabilities") {
                putJsonObject("fs") { put("readTextFile", true); put("writeTextFile", true) }
                put("terminal", true)
                putJsonObject("auth") { put("terminal", true) }
                putJsonObject("elicitation") { putJsonObject("form") {}; putJsonObject("url") {} }
                putJsonObject("session") {
                    putJsonObject("configOptions") { putJsonObject("boolean") {} }
                    putJsonObject("notices") {}
                    putJsonObject("compaction") {}
                }
                putJsonObject("_meta") { put("terminal-auth", true) }
            }
            putJsonObject("clientInfo") {
                put("name", "cysara-coder")
                put("title", "CYSARA Coder")
            }
        }).get().let { it as? JsonObject ?: JsonObject(emptyMap()) }
    }

    private fun JsonObjectBuilder.setup(setup: SessionSetup) {
        put("cwd", setup.cwd.toString())
        // additionalDirectories is sent only when there is something to send and the agent
        // advertises the capability. Otherwise the field is left out completely.
        if (setup.additionalDirectories.isNotEmpty() && sessionCapability("additionalDirectories")) {
            put("additionalDirectories", JsonArray(setup.additionalDirectories.map { JsonPrimitive(it) }))
        }
        // ACP's mcpServers is an array of `McpServer` objects (each carrying its own `type`),
        // not a name-keyed map. Gate each by the matching mcpCapabilities bit.
        val servers = setup.mcpServers.filter { server ->
            when ((server as? JsonObject)?.string("type")) {
                "http" -> capabilities.has("mcpCapabilities", "http")
                "sse" -> capabilities.has("mcpCapabilities", "sse")
                else -> true
            }
        }
        // mcpServers is always sent, even when it is empty. Entries of an unknown or missing type
        // pass the filter unchanged.
        put("mcpServers", JsonArray(servers))
    }

    fun newSession(setup: SessionSetup): JsonObject =
        connection.request("session/new", buildJsonObject { setup(setup) }).get().jsonObject.also {
            // The returned sessionId becomes current only after the agent replies. A reply without
            // an id, or a non-object reply, leaves this call throwing or setting an empty id,
            // depending on the helper.
            sessionId = it.string("sessionId")
        }

    fun loadSession(id: String, setup: SessionSetup): JsonObject {
        // The id is set before the request is sent, so session/update notifications that stream
        // during the load are already attributed to this session. It stays set even if the load
        // fails.
        sessionId = id
        return connection.request("session/load", buildJsonObject { put("sessionId", id); setup(setup) })
            .get().let { it as? JsonObject ?: JsonObject(emptyMap()) }
    }

    fun resumeSession(id: String, setup: SessionSetup): JsonObject {
        // This is set early for the same reason as in loadSession: replayed updates can arrive
        // before the response does.
        sessionId = id
        return connection.request("session/resume", buildJsonObject { put("sessionId", id); setup(setup) })
            .get().let { it as? JsonObject ?: JsonObject(emptyMap()) }
    }

    /**
     * Branch the CURRENT session. The fork is its own session with its own id (the response
     * returns the new one), which becomes the current session.
     */
    fun forkSession(setup: SessionSetup): JsonObject =
        connection.request("session/fork", buildJsonObject { put("sessionId", this@AcpAgent.sessionId); setup(setup) })
            .get().jsonObject.also { sessionId = it.string("sessionId") }

    fun listSessions(cwd: Path, cursor: String?): CompletableFuture<Pair<List<SessionSummary>, String?>> =
        connection.request("session/list", buildJsonObject {
            put("cwd", cwd.toString())
            cursor?.let { put("cursor", it) }
        }).thenApply { parseSessions(it) }

    /** Remove a thread - the destructive end of the history picker. */
    fun deleteSession(id: String) = connection.request("session/delete", buildJsonObject { put("sessionId", id) })

    /** Close the current session, if the agent supports it. */
    fun closeSession() {
        val id = sessionId ?: return
        // Close is sent without waiting for a reply, and a failure to send it is ignored.
        // sessionId is left as it is.
        if (sessionCapability("close")) runCatching {
            connection.request("session/close", buildJsonObject { put("sessionId", id) })
        }
    }

    fun setConfigOption(option: ConfigOption, value: String): CompletableFuture<List<ConfigOption>?> {
        // The "\u0000mode" and "\u0000model" ids go through the dedicated mode/model methods.
        return when (option.id) {
            ConfigOption.LEGACY_MODE -> connection.request("session/set_mode", buildJsonObject {
                // The mode and model setters reply without a config list, so they complete with
                // null. The caller then keeps its current options.
                put("sessionId", sessionId); put("modeId", value) }).thenApply { null }
            ConfigOption.LEGACY_MODEL -> connection.request("session/set_model", buildJsonObject {
                put("sessionId", sessionId); put("modelId", value) }).thenApply { null }
            else -> connection.request("session/set_config_option", buildJsonObject {
                put("sessionId", sessionId); put("configId", option.id)
                // Booleans are sent with an explicit `type` and a boolean `value`.
                if (option.type == "boolean") { put("type", "boolean"); put("value", value.toBoolean()) }
                else put("value", value)
            }).thenApply { parseConfigOptions(it) }
        }
    }

    /**
     * Starts a turn. The agent streams `session/update` notifications meanwhile, and the
     * result says WHY it stopped.
     */
    fun prompt(blocks: JsonArray): CompletableFuture<PromptResult> =
        connection.request("session/prompt", buildJsonObject {
            put("sessionId", sessionId); put("prompt", blocks)
        }).thenApply { parsePrompt(it) }

    /** Added to a running turn without ending it. */
    fun steer(blocks: JsonArray) = connection.request("_session/steering", buildJsonObject {
        put("sessionId", sessionId); put("prompt", blocks)
    })

    /**
     * Sign-in, through ACP - `authenticate` carries no session id because it is not scoped to
     * one. An API-key method sends the key the user typed under `_meta.api-key`.
     */
    fun authenticate(method: AuthMethod, apiKey: String? = null): CompletableFuture<JsonElement> =
        connection.request("authenticate", buildJsonObject {
            put("methodId", method.id)
            apiKey?.let {
                // The key is nested under _meta.api-key.apiKey, and it is sent only when one was
                // given.
                putJsonObject("_meta") { putJsonObject("api-key") { put("apiKey", it) } }
            }
        })

    fun logout(): CompletableFuture<JsonElement> =
        connection.request("logout", JsonObject(emptyMap()))

    /**
     * Stop the CURRENT turn, if any. This is a notification, so no reply is expected.
     */
    fun cancel() {
        val id = sessionId ?: return
        // Send failures, for example after the process has exited, are swallowed, so cancel can
        // always be called.
        runCatching { connection.notify("session/cancel", buildJsonObject { put("sessionId", id) }) }
    }

    /** Hooks run once when this agent is stopped. */
    private val stopHooks = CopyOnWriteArrayList<() -> Unit>()
    fun onStop(hook: () -> Unit) { stopHooks.add(hook) }

    /** Kill the process and its descendants. */
    fun stop() {
        // Every hook runs even if an earlier one throws. Clearing the list afterwards means a
        // second stop() does not run them again.
        stopHooks.forEach { runCatching { it() } }
        stopHooks.clear()
        terminals.releaseAll()
        // Close stdin first, then kill.
        runCatching { process.outputStream.close() }
        // Kill the whole tree, not just the wrapper: under npx the process launched is
        // `npx`, and the actual agent is its child. Destroying only the parent orphans the
        // agent (and its MCP servers).
        process.toHandle().descendants().forEach { it.destroy() }
        // The descendants are collected and destroyed before the parent. Once the parent is gone,
        // its children would be reparented and could no longer be found through this handle.
        process.destroy()
    }

    /** Parses one `session/list` response into its sessions and the next cursor, if any. */
    private fun parseSessions(r: JsonElement): Pair<List<SessionSummary>, String?> {
        val o = r as? JsonObject ?: JsonObject(emptyMap())
        return o.array("sessions").map {
            SessionSummary(it.string("sessionId"), it.string("cwd"), it.string("title"), it.string("updatedAt"))
        } to o.string("nextCursor").ifEmpty { null }
    }

    /**
     * An empty or missing configOptions array gives null rather than an empty list, so "no update"
     * and "no options" look the same to the caller. Entries that ConfigOption.parse rejects are
     * dropped.
     */
    private fun parseConfigOptions(r: JsonElement): List<ConfigOption>? =
        (r as? JsonObject)?.array("configOptions")?.mapNotNull { ConfigOption.parse(it) }?.takeIf { it.isNotEmpty() }

    private fun parsePrompt(r: JsonElement): PromptResult {
        val o = r as? JsonObject
        // A non-object result gives an empty stopReason and no usage, instead of throwing.
        return PromptResult(o?.string("stopReason").orEmpty(), o?.obj("usage"))
    }

    companion object {
        /** Search NVM's node bins and install locations, because GUI IDEs inherit a stripped PATH. */
        fun nodeDirectories(home: Path = Paths.get(System.getProperty("user.home"))): List<Path> {
            // A missing ~/.nvm/versions/node gives an empty list instead of failing on the
            // directory listing.
            val nvm = home.resolve(".nvm/versions/node").takeIf { it.isDirectory() }?.listDirectoryEntries().orEmpty()
                .sortedByDescending { versionKey(it.fileName.toString()) }
                .map { it.resolve("bin") }
            val searched = if (Host.isWindows) listOfNotNull(
                System.getenv("ProgramFiles")?.let { Paths.get(it, "nodejs") },
                System.getenv("APPDATA")?.let { Paths.get(it, "npm") },
            ) else listOf(
                Paths.get("/opt/homebrew/bin"),
                Paths.get("/usr/local/bin"),
                home.resolve(".volta/bin"),
                Paths.get("/usr/bin"),
            )
            // The inherited PATH comes first, then the fixed install locations, then NVM bins with
            // the newest version first. distinct() keeps the first occurrence of each duplicate,
            // so an earlier entry always takes precedence.
            return (Host.path.filter(String::isNotBlank).map { Paths.get(it) } + searched + nvm).distinct()
        }
        // Field-wise compare so a three-digit minor/patch can never overtake the next major.
        // A non-numeric segment parses as 0.
        internal fun versionKey(name: String): Long {
            val parts = name.removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }
            var key = 0L
            // Each of the three fields gets five decimal digits, so "v20.11.1" becomes
            // 20_00011_00001 and "v9.999.999" becomes 9_00999_00999, which still sorts below any
            // 10.x. Missing fields count as 0, and fields past the third are ignored.
            for (i in 0..2) key = key * 100_000 + parts.getOrElse(i) { 0 }
            return key
        }

        /** Build the user-local `npx` launch and its explicit child PATH. */
        fun npxCommand(npx: Path, npm: AgentDistribution.Npx): Pair<List<String>, Map<String, String>> = listOf(npx.toString(), "-y", npm.spec) + npm.args to npm.env + ("PATH" to nodePath(npx))

        /**
         * The npx binary's own directory goes first, so the node and npm next to it win over any
         * other node on PATH.
         */
        fun nodePath(npx: Path): String = (listOf(npx.parent.toString()) + Host.path).joinToString(File.pathSeparator)
    }
}
