// Stand-in for the IntelliJ Platform (MCP server plug-in): the IDE's MCP server. A small HTTP endpoint on
// the loopback address (POST /stream, JSON-RPC 2.0 answered as application/json) that lists and calls the
// tools of the McpToolsets registered in plugin.xml (com.intellij.mcpServer.mcpToolset). A caller needs the
// token of an open session (authorizedSession) in its token header; the project header names the project
// the calls are for.
package com.intellij.mcpserver.impl

import com.intellij.idea.PluginXml
import com.intellij.mcpserver.McpToolset
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [toolsets] gives the registered toolsets, [projects] the open project a project path names (null: the
 * only open project). The launcher's instance reads both from the host; tests may make their own.
 */
class McpServerService(
    private val toolsets: () -> List<McpToolset>,
    private val projects: (String?) -> Project?,
) {
    enum class AskCommandExecutionMode { ASK }

    /** A client session: how commands run, and the client's name. The other two options are unused here. */
    class McpSessionOptions(
        commandExecutionMode: AskCommandExecutionMode,
        option2: Any?,
        val clientName: String,
        option4: Any?,
    )

    private val sessions = ConcurrentHashMap<String, McpSessionOptions>()
    private var server: HttpServer? = null

    /** The tools of every toolset, collected once. */
    val tools: List<McpTools.Tool> by lazy { McpTools.collect(toolsets()) }

    /** The port of the endpoint, started on first use. */
    val port: Int get() = start().address.port

    /**
     * Opens a session for [block], which gets the port, the token header's name and the token; the
     * session ends when [block] returns.
     */
    suspend fun <T> authorizedSession(
        options: McpSessionOptions,
        block: suspend (port: Int, tokenName: String, token: String) -> T,
    ): T {
        val token = UUID.randomUUID().toString()
        sessions[token] = options
        try {
            return block(port, TOKEN_HEADER, token)
        } finally {
            sessions.remove(token)
        }
    }

    @Synchronized
    private fun start(): HttpServer = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { http ->
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "MCP server").apply { isDaemon = true } }
        http.createContext("/stream") { exchange -> exchange.use { serve(it) } }
        http.start()
        server = http
        LOG.info("MCP server on port ${http.address.port}: ${tools.size} tools")
    }

    /** Stops the endpoint. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return reply(exchange, 405, null)
        val options = exchange.requestHeaders.getFirst(TOKEN_HEADER)?.let(sessions::get)
            ?: return reply(exchange, 401, null)
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) }
            .getOrElse { return reply(exchange, 400, error(JsonNull, -32700, "Parse error")) }
        val projectPath = exchange.requestHeaders.getFirst(PROJECT_HEADER)?.takeIf { it.isNotEmpty() }
        val answers = when (body) {
            is JsonArray -> body.mapNotNull { (it as? JsonObject)?.let { m -> handle(m, projectPath, options) } }.let { if (it.isEmpty()) null else JsonArray(it) }
            is JsonObject -> handle(body, projectPath, options)
            else -> error(JsonNull, -32600, "Invalid request")
        }
        // A notification alone gets no body.
        if (answers == null) reply(exchange, 202, null) else reply(exchange, 200, answers)
    }

    /** Answers one JSON-RPC message; null for a notification. */
    fun handle(message: JsonObject, projectPath: String?, options: McpSessionOptions? = null): JsonObject? {
        val id = message["id"] ?: return null
        val params = message["params"] as? JsonObject ?: JsonObject(emptyMap())
        return when ((message["method"] as? JsonPrimitive)?.content) {
            "initialize" -> result(id, buildJsonObject {
                put("protocolVersion", (params["protocolVersion"] as? JsonPrimitive)?.content ?: PROTOCOL_VERSION)
                putJsonObject("capabilities") { putJsonObject("tools") { put("listChanged", false) } }
                putJsonObject("serverInfo") { put("name", "ide-mcp-server"); put("version", "1") }
            })
            "ping" -> result(id, JsonObject(emptyMap()))
            "tools/list" -> result(id, buildJsonObject { put("tools", JsonArray(tools.map { it.describe() })) })
            "tools/call" -> {
                val name = (params["name"] as? JsonPrimitive)?.content
                val tool = tools.firstOrNull { it.name == name } ?: return error(id, -32602, "Unknown tool: $name")
                val project = projects(projectPath) ?: return result(id, McpTools.failure("No open project at ${projectPath ?: "(none given)"}"))
                LOG.info("MCP call ${tool.name} from ${options?.clientName ?: "?"} for ${project.name}")
                result(id, tool.call(project, params["arguments"] as? JsonObject ?: JsonObject(emptyMap())) { LOG.info("MCP activity: $it") })
            }
            else -> error(id, -32601, "Method not found")
        }
    }

    private fun result(id: JsonElement, result: JsonElement) =
        JsonObject(mapOf("jsonrpc" to JsonPrimitive("2.0"), "id" to id, "result" to result))

    private fun error(id: JsonElement, code: Int, message: String) = JsonObject(mapOf(
        "jsonrpc" to JsonPrimitive("2.0"), "id" to id,
        "error" to buildJsonObject { put("code", code); put("message", message) },
    ))

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        if (body != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val LOG = Logger.getInstance(McpServerService::class.java)
        const val TOKEN_HEADER = "IJ_MCP_SERVER_TOKEN"
        const val PROJECT_HEADER = "IJ_MCP_SERVER_PROJECT_PATH"
        private const val PROTOCOL_VERSION = "2025-03-26"

        private val instance: McpServerService by lazy {
            McpServerService(
                { PluginXml.extensions<McpToolset>("com.intellij.mcpServer.mcpToolset") },
                { path ->
                    val open = ProjectManagerEx.getInstanceEx().openProjects
                    if (path == null) open.singleOrNull()
                    else open.firstOrNull { p -> p.basePath?.let { Paths.get(it).normalize() } == Paths.get(path).normalize() }
                },
            )
        }

        suspend fun getInstanceAsync(): McpServerService = instance
    }
}
