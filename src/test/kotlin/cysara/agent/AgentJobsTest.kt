/*
 * Writes a small design, pin file, project file, waveform and timing report to the temp directory,
 * opens it as a real project in the test host, and closes it after each test. One test runs the
 * StandInAgent with the IDE's MCP server handed to its session; another drives BoardAgentTools
 * directly on the live board; a third invokes AskAgentFix on a lint diagnostic and looks for the
 * prompt in the agent panel; the last builds the settings page and waits for its registry table.
 */
package cysara.agent

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import cysara.agent.mcp.IntellijMcpProvider
import cysara.core.Cancellation
import cysara.core.Diagnostic
import cysara.project.CysaraProjectService
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The agent's jobs past the panel: the IDE's MCP tools as the stand-in agent reaches them, and the board tools behind the gate. */
class AgentJobsTest {
    @TempDir lateinit var dir: Path
    private var project: Project? = null

    /** A project whose key drives its LED, with a simulation waveform and a timing report, open in the host. */
    private fun project(): Project {
        // led is the inverse of key, which the board test's LED checks depend on.
        dir.resolve("top.v").writeText("module top(input clk, input key, output led);\n    assign led = ~key;\nendmodule\n")
        dir.resolve("pins.qsf").writeText("set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_88 -to key\nset_location_assignment PIN_87 -to led\n")
        dir.resolve("p.cysara.json").writeText("""{"schemaVersion":1,"name":"p","top":"top","boardId":"know-n3010","sources":["top.v"],"constraints":"pins.qsf"}""")
        dir.resolve("build").createDirectories()
        // A waveform in which led is 0 from time 0 and changes to 1 at time 10, the value the
        // waveform tool's reply is checked for.
        dir.resolve("build/simulation.vcd").writeText("\$timescale 1ns \$end\n\$scope module tb \$end\n\$var wire 1 ! led \$end\n\$upscope \$end\n\$enddefinitions \$end\n#0\n0!\n#10\n1!\n")
        dir.resolve("build/timing.json").writeText("""{"fmax":{"clk":{"achieved":120.5,"constraint":50.0}}}""")
        // Kept in [project] so close() can shut it even when a test fails.
        return ProjectManagerEx.getInstanceEx().openProject(dir, OpenProjectTask {})!!.also { project = it }
    }

    @AfterEach
    fun close() { project?.let { ProjectManagerEx.getInstanceEx().closeProject(it) } }

    @Test
    fun `the stand-in agent reaches the IDE's MCP tools, and the gated ones refuse`() {
        val project = project()
        // Opens the IDE's MCP session for the project; its server entry is passed to newSession
        // below.
        val session = IntellijMcpProvider(CoroutineScope(Dispatchers.Default)).open(project)!!
        val chunks = StringBuffer()
        val handler = object : AcpClientHandler {
            override fun update(sessionId: String, update: JsonObject) {
                if (update.string("sessionUpdate") == "agent_message_chunk") chunks.append(update.obj("content")?.string("text"))
            }
            // Every permission request is refused with null, and file reads and writes do nothing,
            // so the replies can only come through the MCP tools.
            override fun requestPermission(toolCall: JsonObject, options: List<PermissionOption>, cancellation: AcpCancellation): String? = null
            override fun readTextFile(path: String, line: Int?, limit: Int?) = ""
            override fun writeTextFile(path: String, content: String) {}
            override fun elicit(request: JsonObject, cancellation: AcpCancellation) = buildJsonObject { put("action", "cancel") }
        }
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), "cysara.acpagent.StandInAgent")
        val agent = AcpAgent(AgentKind.CLAUDE, command, emptyMap(), dir, handler, AgentTerminals(dir, emptyMap()))
        // Clears the collected text, blocks up to 60 seconds for the prompt and returns only that
        // prompt's reply.
        fun ask(text: String): String {
            chunks.setLength(0)
            agent.prompt(buildJsonArray { addJsonObject { put("type", "text"); put("text", text) } }).get(60, TimeUnit.SECONDS)
            return chunks.toString()
        }
        try {
            agent.initialize()
            agent.newSession(SessionSetup(dir, emptyList(), JsonArray(listOf(session.server))))
            // A bare mcp prompt makes the agent list the tools it sees; the count is pinned at 15.
            assertTrue("The IDE offers 15 tools" in ask("mcp"), chunks.toString())
            assertTrue(ask("mcp cysara_project_info").let { "returned" in it && "top.v" in it }, chunks.toString())
            // The reply must contain 10, the time of led's one change in the waveform file.
            assertTrue(ask("""mcp cysara_waveform {"signals":["led"]}""").let { "returned" in it && "10" in it }, chunks.toString())
            assertTrue(ask("mcp cysara_read_report").let { "returned" in it && "timing.json" in it }, chunks.toString())
            // The board tools are gated, so calling cysara_board_start through MCP has to fail.
            assertTrue("`cysara_board_start` failed" in ask("mcp cysara_board_start"), chunks.toString())
        } finally {
            agent.stop()
            session.close()
        }
    }

    @Test
    fun `behind the gate the board tools start the live board, press a key and answer with the LED after it`() {
        val project = project()
        val ctx = CysaraProjectService.getInstance(project).current()
        val board = BoardAgentTools.start(project, ctx, Cancellation.NONE)
        try {
            // run(board, 20) advances the board before the first state is read; with the key up,
            // led is off.
            assertEquals(false, BoardAgentTools.state(board, ctx, BoardAgentTools.run(board, 20)).leds.single { it.signal == "led" }.on)
            // Holds KEY1 down; the state then lists it under the name K1 among pressed keys, and
            // led is lit.
            BoardAgentTools.input(board, "KEY1", true)
            val state = BoardAgentTools.state(board, ctx)
            assertEquals(listOf("K1"), state.keys.filter { it.down }.map { it.name }, state.toString())
            assertTrue(state.leds.single { it.signal == "led" }.on, state.toString())
            // press holds the key for 100 and releases it, so led is off again in the state that
            // follows.
            val pressed = BoardAgentTools.state(board, ctx, BoardAgentTools.press(board, "KEY1", 100))
            assertFalse(pressed.leds.single { it.signal == "led" }.on, "released at the end: $pressed")
        } finally {
            // stop takes the project and context, not the board handle returned by start.
            BoardAgentTools.stop(project, ctx)
        }
    }

    @Test
    fun `ask the agent from a lint result fills the panel, where the licence gate holds it`() {
        val project = project()
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // Launcher that returns the StandInAgent command and an empty environment; it is reset to
        // null in finally so it does not carry into other tests.
        AgentPanel.launcher = { listOf(java, "-cp", System.getProperty("java.class.path"), "cysara.acpagent.StandInAgent") to emptyMap() }
        try {
            val lint = Diagnostic("Error", "Signal is not used: 'key'", dir.resolve("top.v"), 1, 28)
            // The fix is invoked on the event thread; the empty invokeAndWait after it lets events
            // the fix queued run before the panel is looked up.
            SwingUtilities.invokeAndWait { AskAgentFix(lint, dir).invoke(project, null, null) }
            SwingUtilities.invokeAndWait { }
            // The panel is found as user data on the project under AgentAsk.PANEL.
            val panel = assertNotNull(project.getUserData(AgentAsk.PANEL))
            val input = all<JTextArea>(panel.component).map { it.text }.filter { "Signal is not used" in it }
            // The prompt must carry the file name and the source line that uses key.
            assertTrue(input.any { "top.v" in it && "assign led = ~key;" in it }, input.toString())
        } finally {
            AgentPanel.launcher = null
        }
    }

    @Test
    fun `the settings page opens with the agent registry table`() {
        var page: javax.swing.JComponent? = null
        SwingUtilities.invokeAndWait { page = AgentConfigurable().createComponent() }
        val table = all<JTable>(page!!).single()
        val deadline = System.currentTimeMillis() + 30_000
        // The registry table fills in later, so it is polled, flushing the event queue each time,
        // until it has 3 rows or 30 seconds pass.
        while (table.rowCount < 3 && System.currentTimeMillis() < deadline) { Thread.sleep(200); SwingUtilities.invokeAndWait { } }
        val agents = (0 until table.rowCount).map { table.getValueAt(it, 0).toString() }
        // Every built-in agent kind's title must appear in some first-column cell.
        assertTrue(AgentKind.BUILT_IN.all { kind -> agents.any { kind.title in it } }, agents.toString())
    }

    /**
     * Collects every component of type T under [c], level by level, stopping at the first level
     * with no children.
     */
    private inline fun <reified T> all(c: java.awt.Component): List<T> =
        generateSequence(listOf(c)) { level -> level.flatMap { (it as? java.awt.Container)?.components.orEmpty().toList() }.ifEmpty { null } }
            .flatten().filterIsInstance<T>().toList()
}
