// Stand-in for an ACP agent (the AI service can't be had here): a plain agent speaking the Agent Client
// Protocol, newline-delimited JSON-RPC 2.0 on stdin/stdout. It answers each prompt from the prompt's own
// text, and on request exercises the client's handlers. Lines of the prompt's text it acts on:
//   read <path>              fs/read_text_file, the answer quotes the file
//   write <path> [text]      session/request_permission with the diff, then fs/write_text_file; the
//                            content is the rest of the line, or else the lines that follow
//   run <command line>       terminal/create, terminal/wait_for_exit, terminal/output, terminal/release
//   mcp [<tool> [json]]      lists the tools of the IDE's MCP server given in session/new, or calls one
// Any other text is answered by quoting it back with its counts. Relative paths are taken from the
// session's cwd.
//
//   stubs/agent/run          (or java -cp <classes> cysara.acpagent.StandInAgent)
package cysara.acpagent

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object StandInAgent {
    private val out = PrintStream(System.out, false, Charsets.UTF_8)
    private val ids = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<JsonElement>>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val workers = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }

    private class Session(val id: String, val cwd: String, val mcpServers: List<JsonObject>) {
        @Volatile var cancelled = false
    }

    /** A failed request of ours: the client's error. */
    private class ClientError(val code: Int, message: String) : Exception(message)

    /** A request the agent does not serve. */
    private class RpcError(val code: Int, message: String) : Exception(message)

    @JvmStatic
    fun main(args: Array<String>) {
        val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        while (true) {
            val line = input.readLine() ?: break
            if (line.isBlank()) continue
            val message = runCatching { Json.parseToJsonElement(line) as JsonObject }.getOrNull() ?: continue
            dispatch(message)
        }
        pending.values.forEach { it.completeExceptionally(IllegalStateException("client closed")) }
    }

    private fun dispatch(message: JsonObject) {
        val method = message.str("method")
        val id = message["id"]?.takeUnless { it is JsonNull }
        when {
            // A response to one of our requests.
            method == null -> {
                val future = (id as? JsonPrimitive)?.content?.toLongOrNull()?.let(pending::remove) ?: return
                val error = message["error"] as? JsonObject
                if (error != null) future.completeExceptionally(ClientError((error["code"] as? JsonPrimitive)?.intOrNull ?: 0, error.str("message").orEmpty()))
                else future.complete(message["result"] ?: JsonNull)
            }
            id == null -> notification(method, message.obj("params"))
            // A prompt runs on its own thread, as it waits on the client's answers; the rest in order.
            method == "session/prompt" -> workers.execute { answer(id, method, message.obj("params")) }
            else -> answer(id, method, message.obj("params"))
        }
    }

    private fun answer(id: JsonElement, method: String, params: JsonObject) {
        val reply = try {
            buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", request(method, params)) }
        } catch (e: RpcError) {
            errorReply(id, e.code, e.message.orEmpty())
        } catch (e: Exception) {
            errorReply(id, -32603, e.message ?: e.toString())
        }
        send(reply)
    }

    private fun errorReply(id: JsonElement, code: Int, text: String) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id)
        putJsonObject("error") { put("code", code); put("message", text) }
    }

    private fun notification(method: String, params: JsonObject) {
        when (method) {
            "session/cancel" -> params.str("sessionId")?.let(sessions::get)?.cancelled = true
        }
    }

    private fun request(method: String, params: JsonObject): JsonElement = when (method) {
        "initialize" -> buildJsonObject {
            put("protocolVersion", 1)
            putJsonObject("agentCapabilities") {
                put("loadSession", false)
                putJsonObject("promptCapabilities") { put("image", false); put("embeddedContext", true) }
                putJsonObject("mcpCapabilities") { put("http", true); put("sse", false) }
                putJsonObject("sessionCapabilities") { putJsonObject("close") {} }
            }
            putJsonArray("authMethods") {}
            putJsonObject("agentInfo") { put("name", "stand-in-agent"); put("title", "Stand-in agent"); put("version", "1.0") }
        }
        "session/new" -> {
            val id = "session-${sessions.size + 1}"
            val servers = (params["mcpServers"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            sessions[id] = Session(id, params.str("cwd") ?: System.getProperty("user.dir"), servers)
            buildJsonObject { put("sessionId", id) }
        }
        "session/close" -> { params.str("sessionId")?.let(sessions::remove); JsonObject(emptyMap()) }
        "authenticate", "logout" -> JsonObject(emptyMap())
        "session/prompt" -> {
            val session = params.str("sessionId")?.let(sessions::get) ?: throw RpcError(-32602, "Unknown session")
            session.cancelled = false
            val stop = prompt(session, (params["prompt"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>())
            buildJsonObject { put("stopReason", stop) }
        }
        else -> throw RpcError(-32601, "Method not found: $method")
    }

    // ---- one turn

    private fun prompt(session: Session, blocks: List<JsonObject>): String {
        val texts = blocks.filter { it.str("type") == "text" }.mapNotNull { it.str("text") }
        // The typed text comes after any preface the client sends first.
        val text = texts.lastOrNull().orEmpty()
        val attached = blocks.filter { it.str("type") == "resource" || it.str("type") == "resource_link" }
        val answer = StringBuilder()
        val lines = text.lines()
        var i = 0
        var acted = false
        while (i < lines.size) {
            if (session.cancelled) return "cancelled"
            val line = lines[i].trim()
            val word = line.substringBefore(' ').lowercase()
            val rest = line.substringAfter(' ', "").trim()
            when {
                word == "read" && rest.isNotEmpty() -> { read(session, rest, answer); acted = true }
                word == "write" && rest.isNotEmpty() -> {
                    val path = rest.substringBefore(' ')
                    val inline = rest.substringAfter(' ', "")
                    val content = if (inline.isNotEmpty()) inline + "\n"
                    else lines.drop(i + 1).joinToString("\n").also { i = lines.size }.let { if (it.isEmpty()) it else it + "\n" }
                    write(session, path, content, answer)
                    acted = true
                }
                word == "run" && rest.isNotEmpty() -> { run(session, rest, answer); acted = true }
                word == "mcp" -> { mcp(session, rest, answer); acted = true }
            }
            i++
        }
        if (!acted) answer.append(echo(text, attached))
        return stream(session, answer.toString())
    }

    /** The answer to plain text: the text quoted back, with its counts and the attachments named. */
    private fun echo(text: String, attached: List<JsonObject>): String = buildString {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) append("You sent no text.") else {
            append("You wrote ${words.size} word${if (words.size == 1) "" else "s"} on ${lines.size} line${if (lines.size == 1) "" else "s"}")
            append(words.maxByOrNull { it.length }?.let { "; the longest word is \u201c$it\u201d.\n\n" } ?: ".\n\n")
            lines.take(12).forEach { append("> ").append(it.take(200)).append('\n') }
            if (lines.size > 12) append("> \u2026 (${lines.size - 12} more lines)\n")
        }
        for (a in attached) {
            val resource = a.obj("resource")
            val name = (resource.str("uri") ?: a.str("uri") ?: a.str("name")).orEmpty().substringAfterLast('/')
            val body = resource.str("text")
            append("\nAttached: `").append(name).append('`')
            if (body != null) append(" (${body.lines().size} lines)")
            append('\n')
        }
    }

    /** Streams [answer] as message chunks, a few words at a time; the stop reason. */
    private fun stream(session: Session, answer: String): String {
        // An agent backed by a model streams chunks as the model writes them. Here the whole
        // answer is ready first, then cut into chunks of three words with their trailing space and
        // paced by a fixed 15 ms sleep, so "a b c d" goes out as "a b c " and "d".
        val pieces = Regex("\\S+\\s*|\\s+").findAll(answer).map { it.value }.chunked(3).map { it.joinToString("") }.toList()
        for (piece in pieces) {
            if (session.cancelled) return "cancelled"
            update(session, buildJsonObject {
                put("sessionUpdate", "agent_message_chunk")
                putJsonObject("content") { put("type", "text"); put("text", piece) }
            })
            Thread.sleep(15)
        }
        return "end_turn"
    }

    private fun absolute(session: Session, path: String): String =
        Paths.get(session.cwd).resolve(path).normalize().toString()

    private fun read(session: Session, path: String, answer: StringBuilder) {
        val file = absolute(session, path)
        val tool = toolCall(session, "Read $path", "read", file)
        try {
            val content = (call(session, "fs/read_text_file", buildJsonObject { put("sessionId", session.id); put("path", file) }) as JsonObject)
                .str("content").orEmpty()
            toolDone(session, tool, "completed")
            val lines = content.lines()
            answer.append("`$path` has ${lines.size} line${if (lines.size == 1) "" else "s"}:\n\n```\n")
                .append(lines.take(40).joinToString("\n")).append(if (lines.size > 40) "\n\u2026" else "").append("\n```\n\n")
        } catch (e: ClientError) {
            toolDone(session, tool, "failed")
            answer.append("Could not read `$path`: ${e.message}\n\n")
        }
    }

    private fun write(session: Session, path: String, content: String, answer: StringBuilder) {
        val file = absolute(session, path)
        val old = try {
            (call(session, "fs/read_text_file", buildJsonObject { put("sessionId", session.id); put("path", file) }) as JsonObject).str("content")
        } catch (_: ClientError) { null }
        val diff = buildJsonObject {
            put("type", "diff"); put("path", file); put("oldText", old?.let { JsonPrimitive(it) } ?: JsonNull); put("newText", content)
        }
        val id = "call-${ids.incrementAndGet()}"
        val toolCall = buildJsonObject {
            put("toolCallId", id); put("title", "Write $path"); put("kind", "edit"); put("status", "pending")
            putJsonArray("content") { add(diff) }
            putJsonArray("locations") { addJsonObject { put("path", file) } }
        }
        update(session, JsonObject(toolCall + ("sessionUpdate" to JsonPrimitive("tool_call"))))
        val outcome = call(session, "session/request_permission", buildJsonObject {
            put("sessionId", session.id)
            put("toolCall", toolCall)
            putJsonArray("options") {
                addJsonObject { put("optionId", "allow"); put("name", "Allow"); put("kind", "allow_once") }
                addJsonObject { put("optionId", "reject"); put("name", "Reject"); put("kind", "reject_once") }
            }
        }) as JsonObject
        val chosen = outcome.obj("outcome").let { if (it.str("outcome") == "selected") it.str("optionId") else null }
        if (chosen != "allow") {
            toolDone(session, id, "failed")
            answer.append("You did not allow writing `$path`, so it is unchanged.\n\n")
            return
        }
        try {
            call(session, "fs/write_text_file", buildJsonObject { put("sessionId", session.id); put("path", file); put("content", content) })
            update(session, buildJsonObject {
                put("sessionUpdate", "tool_call_update"); put("toolCallId", id); put("status", "completed")
                putJsonArray("content") { add(diff) }
            })
            answer.append("Wrote ${content.lines().size - if (content.endsWith("\n")) 1 else 0} line(s) to `$path`.\n\n")
        } catch (e: ClientError) {
            toolDone(session, id, "failed")
            answer.append("Could not write `$path`: ${e.message}\n\n")
        }
    }

    private fun run(session: Session, command: String, answer: StringBuilder) {
        val id = toolCall(session, command, "execute", null)
        try {
            val terminal = (call(session, "terminal/create", buildJsonObject {
                put("sessionId", session.id); put("command", command); put("cwd", session.cwd); put("outputByteLimit", 64_000)
            }) as JsonObject).str("terminalId").orEmpty()
            update(session, buildJsonObject {
                put("sessionUpdate", "tool_call_update"); put("toolCallId", id); put("status", "in_progress")
                putJsonArray("content") { addJsonObject { put("type", "terminal"); put("terminalId", terminal) } }
            })
            val exit = call(session, "terminal/wait_for_exit", buildJsonObject { put("sessionId", session.id); put("terminalId", terminal) }) as? JsonObject
            val output = (call(session, "terminal/output", buildJsonObject { put("sessionId", session.id); put("terminalId", terminal) }) as JsonObject)
                .str("output").orEmpty()
            call(session, "terminal/release", buildJsonObject { put("sessionId", session.id); put("terminalId", terminal) })
            val code = (exit?.get("exitCode") as? JsonPrimitive)?.intOrNull
            toolDone(session, id, if (code == 0) "completed" else "failed")
            answer.append("`$command` exited with ${code ?: exit?.str("signal") ?: "?"}:\n\n```\n").append(output.trimEnd()).append("\n```\n\n")
        } catch (e: ClientError) {
            toolDone(session, id, "failed")
            answer.append("Could not run `$command`: ${e.message}\n\n")
        }
    }

    // ---- the IDE's MCP server, as given in session/new

    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }

    private fun mcp(session: Session, rest: String, answer: StringBuilder) {
        val server = session.mcpServers.firstOrNull { it.str("type") == "http" && it.str("url") != null }
        if (server == null) { answer.append("No MCP server over HTTP was given to this session.\n\n"); return }
        val tool = rest.substringBefore(' ').trim()
        val arguments = rest.substringAfter(' ', "").trim().ifEmpty { "{}" }
        val id = toolCall(session, if (tool.isEmpty()) "MCP: list tools" else "MCP: $tool", "fetch", null)
        try {
            // Unlike an MCP client following the protocol's lifecycle, this sends no
            // notifications/initialized after initialize. It also carries no Mcp-Session-Id from
            // the answer into later requests, so a server that requires either refuses the tools
            // calls.
            mcpPost(server, "initialize", buildJsonObject {
                put("protocolVersion", "2025-03-26")
                putJsonObject("capabilities") {}
                putJsonObject("clientInfo") { put("name", "stand-in-agent"); put("version", "1.0") }
            })
            if (tool.isEmpty()) {
                val tools = (mcpPost(server, "tools/list", JsonObject(emptyMap()))["tools"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                answer.append("The IDE offers ${tools.size} tools:\n\n")
                tools.forEach { answer.append("- `").append(it.str("name")).append("`\n") }
                answer.append('\n')
            } else {
                val result = mcpPost(server, "tools/call", buildJsonObject {
                    put("name", tool); put("arguments", Json.parseToJsonElement(arguments))
                })
                val text = (result["content"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { it.str("text") }.joinToString("\n")
                val failed = (result["isError"] as? JsonPrimitive)?.contentOrNull == "true"
                answer.append(if (failed) "`$tool` failed:" else "`$tool` returned:").append("\n\n```\n").append(text).append("\n```\n\n")
            }
            toolDone(session, id, "completed")
        } catch (e: Exception) {
            toolDone(session, id, "failed")
            answer.append("The MCP call did not go through: ${e.message}\n\n")
        }
    }

    private fun mcpPost(server: JsonObject, method: String, params: JsonObject): JsonObject {
        val request = HttpRequest.newBuilder(URI(server.str("url")!!))
            .timeout(Duration.ofMinutes(10))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .apply {
                (server["headers"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().forEach { h ->
                    val name = h.str("name"); val value = h.str("value")
                    if (name != null && value != null) header(name, value)
                }
            }
            .POST(HttpRequest.BodyPublishers.ofString(buildJsonObject {
                put("jsonrpc", "2.0"); put("id", ids.incrementAndGet()); put("method", method); put("params", params)
            }.toString()))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) error("HTTP ${response.statusCode()}")
        // The body is parsed as one JSON object although the Accept header allows an event stream.
        // An MCP server that answers with text/event-stream, which its HTTP transport permits,
        // makes this parse throw, and mcp reports the call as not gone through.
        val body = Json.parseToJsonElement(response.body()) as JsonObject
        (body["error"] as? JsonObject)?.let { error(it.str("message").orEmpty()) }
        return body["result"] as? JsonObject ?: JsonObject(emptyMap())
    }

    // ---- talking to the client

    private fun toolCall(session: Session, title: String, kind: String, path: String?): String {
        val id = "call-${ids.incrementAndGet()}"
        update(session, buildJsonObject {
            put("sessionUpdate", "tool_call"); put("toolCallId", id); put("title", title); put("kind", kind); put("status", "in_progress")
            if (path != null) putJsonArray("locations") { addJsonObject { put("path", path) } }
        })
        return id
    }

    private fun toolDone(session: Session, id: String, status: String) =
        update(session, buildJsonObject { put("sessionUpdate", "tool_call_update"); put("toolCallId", id); put("status", status) })

    private fun update(session: Session, update: JsonObject) = send(buildJsonObject {
        put("jsonrpc", "2.0"); put("method", "session/update")
        putJsonObject("params") { put("sessionId", session.id); put("update", update) }
    })

    /** Sends a request to the client and waits for its answer; an error answer throws [ClientError]. */
    private fun call(session: Session, method: String, params: JsonObject): JsonElement {
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JsonElement>()
        pending[id] = future
        send(buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params) })
        while (true) {
            try {
                return future.get(100, TimeUnit.MILLISECONDS)
            } catch (_: java.util.concurrent.TimeoutException) {
                if (session.cancelled) { pending.remove(id); throw ClientError(-32800, "cancelled") }
            } catch (e: ExecutionException) {
                throw e.cause as? ClientError ?: ClientError(-32603, e.cause?.message ?: e.toString())
            }
        }
    }

    private fun send(message: JsonObject) = synchronized(out) {
        out.print(message.toString())
        out.print('\n')
        out.flush()
    }

    private fun JsonObject?.str(key: String): String? = (this?.get(key) as? JsonPrimitive)?.contentOrNull
    private fun JsonObject?.obj(key: String): JsonObject = this?.get(key) as? JsonObject ?: JsonObject(emptyMap())
}
