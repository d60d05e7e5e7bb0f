/*
 * Drives three flows on one small project in the temporary folder. First, the SIMULATE outcome is
 * passed to the process handler's private openWaveform, and the waveform editor's tree is worked
 * until its readout shows signals. Second, a LINT handler is started where build is a plain file,
 * and it must end with code 1, naming that path. Third, the Clean action, disabled by update, is
 * performed with a yes answer and must delete the four build folders but keep top.v. waitFor polls
 * the Swing thread until the editor, tree and readout appear.
 */
package cysara.run

import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import cysara.core.Cancellation
import cysara.core.ProjectContext
import cysara.project.CysaraProjectService
import cysara.wave.WaveformEditor
import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Simulate's waveform in the waveform editor, a job's end when its build folder can't be made, and Clean, as the program joins them. */
class ProjectActionsTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun host() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
        ApplicationManager.setApplication(Application())
    }

    @AfterEach
    fun unscript() {
        System.clearProperty("cysara.host.answer")
    }

    /**
     * Writes top.v, a testbench, and a project file naming both. The testbench flips clk every 5
     * time units, dumps everything under tb and finishes at time 100. The SIMULATE test then
     * expects the dump at build/simulation.vcd rather than the tb.vcd the testbench names.
     */
    private fun project(): Project {
        root.resolve("top.v").writeText("module top(input clk, output reg led = 0);\n  always @(posedge clk) led <= ~led;\nendmodule\n")
        root.resolve("tb.sv").writeText(
            "module tb;\n  reg clk = 0;\n  wire led;\n  top dut(.clk(clk), .led(led));\n  always #5 clk = ~clk;\n" +
                "  initial begin \$dumpfile(\"tb.vcd\"); \$dumpvars(0, tb); #100 \$finish; end\nendmodule\n",
        )
        root.resolve("demo.cysara.json").writeText("""{"name": "demo", "sources": ["top.v"], "testbenchSources": ["tb.sv"]}""")
        return Project(root)
    }

    /**
     * Depth-first: the component itself, then every descendant; a component that is not a
     * Container gives only itself.
     */
    private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())
    private inline fun <reified T> Component.find(): List<T> = all().filterIsInstance<T>()

    /**
     * Runs probe on the Swing thread every 100 ms until it gives non-null, for at most 30 s, then
     * throws IllegalStateException naming what; the sleep stays outside invokeAndWait so the Swing
     * thread is free between tries.
     */
    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            var value: T? = null
            SwingUtilities.invokeAndWait { value = probe() }
            value?.let { return it }
            Thread.sleep(100)
        }
        error("timed out waiting for $what")
    }

    @Test
    fun `Simulate's VCD opens in the waveform editor, and its signals show in the readout`() {
        val project = project()
        val run = CysaraJobRunner::class.java.getDeclaredMethod(
            "run", Project::class.java, CysaraJob::class.java, ProjectContext::class.java,
            Function1::class.java, Cancellation::class.java, Path::class.java,
        ).apply { isAccessible = true }
        val outcome = try {
            run.invoke(CysaraJobRunner, project, CysaraJob.SIMULATE, CysaraProjectService.getInstance(project).current(), { _: String -> }, Cancellation.NONE, null) as JobOutcome
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        val vcd = outcome.vcd!!
        assertEquals(root.resolve("build/simulation.vcd"), vcd)

        // What the job's process handler does with the outcome once the runner returns.
        val handler = CysaraJobProcessHandler(project, CysaraJob.SIMULATE, root.resolve("demo.cysara.json"), null)
        // openWaveform is private, so reflection calls it with the VCD path; the editor tab is
        // then waited for rather than assumed.
        CysaraJobProcessHandler::class.java.getDeclaredMethod("openWaveform", Path::class.java)
            .apply { isAccessible = true }.invoke(handler, vcd)

        // singleOrNull keeps the wait going while no WaveformEditor is open, and also while more
        // than one is.
        val editor = waitFor("the waveform tab") {
            FileEditorManager.getInstance(project).allEditors.filterIsInstance<WaveformEditor>().singleOrNull()
        }
        // More than one row means the tree holds entries beneath its first row; single fails the
        // wait if the editor holds other than one JTree.
        val tree = waitFor("the signal tree") { editor.component.find<JTree>().single().takeIf { it.rowCount > 1 } }
        SwingUtilities.invokeAndWait {
            assertEquals("TOP", tree.getPathForRow(0).lastPathComponent.toString())    // Verilator's top scope
            tree.setSelectionRow(0)
            // The Enter press goes straight to the tree's key listeners rather than through the
            // event queue, so the editor's response to Enter on the selected TOP row runs within
            // this block.
            val enter = KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')
            tree.keyListeners.forEach { it.keyPressed(enter) }
        }
        val readout = waitFor("the readout") { editor.component.find<JLabel>().firstOrNull { "TOP.tb.clk = " in it.text } }
        assertTrue("TOP.tb.led = " in readout.text, readout.text)
    }

    @Test
    fun `a job whose build folder cannot be made ends, naming the folder`() {
        val project = project()
        // An empty regular file takes the path of the build folder, so that folder cannot be made.
        root.resolve("build").writeText("")
        val handler = CysaraJobProcessHandler(project, CysaraJob.LINT, root.resolve("demo.cysara.json"), null)
        val output = StringBuffer()
        val ended = CompletableFuture<Int>()
        handler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(text: String, outputType: Key<*>) {
                output.append(text)
            }

            override fun processTerminated(exitCode: Int) {
                ended.complete(exitCode)
            }
        })
        // The listener is added before startNotify so no text or termination is missed.
        handler.startNotify()
        assertEquals(1, ended.get(30, TimeUnit.SECONDS))
        assertTrue(root.resolve("build").toString() in output, output.toString())
    }

    @Test
    fun `Clean is held back by the gate, and deletes only the build folders`() {
        val project = project()
        val folders = listOf("build", "db", "incremental_db", "output_files").map { root.resolve(it).createDirectories() }
        folders.forEach { it.resolve("left.txt").writeText("x") }
        val action = ActionManager.getInstance().getAction("Cysara.Clean")!!
        val event = AnActionEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone(), "test")

        // With a fresh config folder, update disables Clean. actionPerformed is then called
        // directly, which the host would not do for a disabled action, to check what Clean
        // deletes.
        action.update(event)
        assertFalse(event.presentation.isEnabled)

        System.setProperty("cysara.host.answer", "yes")
        SwingUtilities.invokeAndWait { action.actionPerformed(event) }
        folders.forEach { assertFalse(it.exists(), it.toString()) }
        assertTrue(Files.isRegularFile(root.resolve("top.v")))
    }
}
