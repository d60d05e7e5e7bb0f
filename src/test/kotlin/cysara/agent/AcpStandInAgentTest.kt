/*
 * Runs the StandInAgent class as a child JVM on the test classpath and talks to it through
 * AcpAgent, with a handler that records what the agent asks of the client. Each test starts one
 * agent in the temp directory, calling initialize before newSession, and the agent is stopped
 * after the test. Each prompt first clears the collected message text, then blocks up to 60
 * seconds for the result, so the assertions see only that prompt's reply.
 */
package cysara.agent

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The ACP client (AcpAgent) against the stand-in agent of stubs/agent, over stdio. */
class AcpStandInAgentTest {
    @TempDir lateinit var dir: Path

    /**
     * Thread-safe containers, because handler callbacks write them while the test thread reads
     * them.
     */
    private val reads = CopyOnWriteArrayList<String>()
    private val asked = CopyOnWriteArrayList<String>()
    private val chunks = StringBuffer()
    private var agent: AcpAgent? = null

    /** Serves the agent's requests from the file system, allowing every write. */
    private val handler = object : AcpClientHandler {
        override fun update(sessionId: String, update: JsonObject) {
            // Keeps only agent_message_chunk updates, appending their content text; every other
            // update kind is ignored.
            if (update.string("sessionUpdate") == "agent_message_chunk") chunks.append(update.obj("content")?.string("text"))
        }
        override fun requestPermission(toolCall: JsonObject, options: List<PermissionOption>, cancellation: AcpCancellation): String? {
            asked += toolCall.string("title")
            // Always answers with the allow_once option; first throws if the agent offers none.
            return options.first { it.kind == "allow_once" }.optionId
        }
        override fun readTextFile(path: String, line: Int?, limit: Int?): String { reads += path; return Paths.get(path).readText() }
        override fun writeTextFile(path: String, content: String) { Paths.get(path).writeText(content) }
        // Every elicitation is declined with the cancel action.
        override fun elicit(request: JsonObject, cancellation: AcpCancellation): JsonObject = buildJsonObject { put("action", "cancel") }
    }

    private fun start(): AcpAgent {
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "cysara.acpagent.StandInAgent")
        return AcpAgent(AgentKind.CLAUDE, command, emptyMap(), dir, handler, AgentTerminals(dir, emptyMap())).also {
            // Stored before initialize runs, so stop() after the test still reaches the process if
            // startup fails.
            agent = it
            it.initialize()
            it.newSession(SessionSetup(dir, emptyList(), JsonArray(emptyList())))
        }
    }

    private fun ask(agent: AcpAgent, text: String): PromptResult {
        chunks.setLength(0)
        return agent.prompt(buildJsonArray { addJsonObject { put("type", "text"); put("text", text) } }).get(60, TimeUnit.SECONDS)
    }

    @AfterEach
    fun stop() { agent?.stop() }

    @Test
    fun `a prompt is answered from its own text`() {
        val agent = start()
        assertEquals("stand-in-agent", agent.info.obj("agentInfo")?.string("name"))
        assertTrue(agent.sessionId!!.isNotEmpty())
        // The reply is expected to quote the prompt after "> " and to count its 7 words.
        val result = ask(agent, "Why does my counter never reach nine?")
        assertEquals("end_turn", result.stopReason)
        assertTrue("> Why does my counter never reach nine?" in chunks, chunks.toString())
        assertTrue("7 words" in chunks, chunks.toString())
    }

    @Test
    fun `the agent's read, write and terminal requests are served`() {
        Files.writeString(dir.resolve("blink.v"), "module blink(output led);\nendmodule\n")
        val agent = start()
        ask(agent, "read blink.v")
        // The read request carries the absolute path inside the temp directory, and exactly one
        // read is made.
        assertEquals(listOf(dir.resolve("blink.v").toString()), reads)
        assertTrue("module blink(output led);" in chunks, chunks.toString())

        ask(agent, "write notes.txt remember the clock")
        // The write goes through a single permission request titled after the file; the file then
        // holds the text after the name plus a trailing newline.
        assertEquals(listOf("Write notes.txt"), asked)
        assertEquals("remember the clock\n", dir.resolve("notes.txt").readText())

        // A run prompt goes through AgentTerminals; the reply must report exit code 0 and include
        // the command's own output.
        ask(agent, "run echo stand-in")
        assertTrue("exited with 0" in chunks && "stand-in" in chunks, chunks.toString())
    }
}
