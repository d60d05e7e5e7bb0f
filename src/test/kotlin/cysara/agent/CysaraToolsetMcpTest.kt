/*
 * Checks CYSARA's MCP tools in two ways, each on a project built in a fresh temp directory from
 * the bundled blink example. The first test starts an MCP server session and sends JSON-RPC
 * requests to it over HTTP: it lists the tools, then calls the project info tool. The second test
 * calls runBoard directly with a board body that only suspends, cancels it, and expects the call
 * to end cancelled rather than with a result.
 */
package cysara.agent

import com.intellij.mcpserver.impl.McpServerService
import com.intellij.openapi.project.Project
import cysara.agent.mcp.CysaraToolset
import cysara.agent.mcp.runBoard
import cysara.core.BoardCatalog
import cysara.core.ProjectContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** CYSARA's MCP tools through the stand-in IDE MCP endpoint, on the blink example as a project. */
class CysaraToolsetMcpTest {
    /**
     * JUnit gives each test its own empty directory, which becomes the project root.
     */
    @TempDir lateinit var dir: Path

    @Test
    fun `the endpoint lists the cysara tools and runs project info`() {
        // Copying the four example files gives the project a real config, sources, testbench and
        // pin file to report on.
        for (name in listOf("blink.cysara.json", "top.v", "tb.sv", "pins.qsf")) {
            javaClass.getResourceAsStream("/cysara/examples/blink/$name")!!.use { Files.copy(it, dir.resolve(name)) }
        }
        val project = Project(dir)
        val server = McpServerService({ listOf(CysaraToolset()) }, { project })
        val options = McpServerService.McpSessionOptions(McpServerService.AskCommandExecutionMode.ASK, null, "test", null)
        runBlocking {
            // The session supplies a port and a header name and token, and every request must
            // carry that header.
            server.authorizedSession(options) { port, tokenName, token ->
                val http = HttpClient.newHttpClient()
                // Each call posts a JSON-RPC 2.0 request to the /stream endpoint and returns its
                // "result" object; if the response has no such object, the cast throws and the
                // test fails.
                fun call(id: Int, method: String, params: String): JsonObject {
                    val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/stream"))
                        .header(tokenName, token).header("IJ_MCP_SERVER_PROJECT_PATH", dir.toString())
                        .POST(HttpRequest.BodyPublishers.ofString("""{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}"""))
                        .build()
                    val body = http.send(request, HttpResponse.BodyHandlers.ofString()).body()
                    return (Json.parseToJsonElement(body) as JsonObject)["result"] as JsonObject
                }
                val tools = (call(1, "tools/list", "{}")["tools"] as JsonArray).map { (it as JsonObject).string("name") }
                // The message prints the whole list, so a count other than 15 shows which tools
                // were found.
                assertEquals(15, tools.size, tools.toString())
                assertTrue(tools.all { it.startsWith("cysara_") }, tools.toString())

                val info = call(2, "tools/call", """{"name":"cysara_project_info","arguments":{}}""")
                val text = ((info["content"] as JsonArray)[0] as JsonObject).string("text")
                assertEquals(JsonPrimitive(false), info["isError"], text)
                // Either marker counts as a pass, so the test holds whether the text reports the
                // top module by name or by its source file.
                assertTrue("\"top\":\"top\"" in text || "top.v" in text, text)
            }
        }
    }

    @Test
    fun `a board body cancelled while suspended ends cancelled, not as a tool failure`() {
        val file = dir.resolve("blink.cysara.json")
        javaClass.getResourceAsStream("/cysara/examples/blink/blink.cysara.json")!!.use { Files.copy(it, file) }
        val project = Project(dir)
        val ctx = ProjectContext.load(file, BoardCatalog.bundled)
        runBlocking {
            // The board body ignores both arguments and suspends until it is cancelled.
            val call = async { runBoard({ _, _ -> awaitCancellation() }, project, ctx) }
            // Yielding lets the async call start and reach its suspension point, so the cancel
            // hits a suspended body and not one that never ran.
            yield()
            call.cancel()
            // Cancellation must come back out of runBoard as a CancellationException, not be
            // caught and turned into a tool failure.
            assertFailsWith<CancellationException> { call.await() }
            assertTrue(call.isCancelled)
        }
    }
}
