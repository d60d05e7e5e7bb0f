/*
 * Checks the virtual board's program job in two halves. First, VirtualBoard.run must throw
 * LicenseRequiredException. Then the test opens the constraints in a split editor, shows both
 * panes and calls runLive on the BoardViewEditor. The LED's duty on pin 10 is read from the canvas
 * frame on the EDT and polled until it follows the key: 0 released, 1 held, 0 again.
 */
package cysara.board

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import cysara.core.BoardCatalog
import cysara.core.ProjectContext
import cysara.license.LicenseRequiredException

/** The virtual board's "program" job: refused by the gate, and past it the live board in the board view. */
class VirtualBoardTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun config() {
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
    }

    @Test
    fun `past the gate the board view runs the design live and a key press lights its LED`() {
        val folder = root.resolve("keys").createDirectories()
        folder.resolve("top.v").writeText("module top(input clk, input key, output led);\n    assign led = ~key;\nendmodule\n")
        folder.resolve("pins.qsf").writeText(
            "set_location_assignment PIN_1 -to clk\nset_location_assignment PIN_2 -to key\nset_location_assignment PIN_10 -to led\n",
        )
        val file = folder.resolve("keys.cysara.json")
        // The board id "virtual"; isVirtual must then be true for the context loaded from this
        // file.
        file.writeText("""{"boardId": "virtual", "sources": ["top.v"], "constraints": "pins.qsf"}""")
        val context = ProjectContext.load(file, BoardCatalog.bundled)
        val project = Project(folder)
        assertEquals(true, VirtualBoard.isVirtual(context))
        assertFailsWith<LicenseRequiredException> { VirtualBoard.run(project, context) }

        // What run does once past LicenseGate.require: open the constraints, show the preview, go live.
        var view: BoardViewEditor? = null
        SwingUtilities.invokeAndWait {
            // context.resolve turns the constraints name from the definition into a path inside
            // the folder.
            val qsf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(context.resolve(context.definition.constraints))!!
            val split = FileEditorManager.getInstance(project).openFile(qsf, true).filterIsInstance<TextEditorWithPreview>().single()
            split.layout = TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW
            view = (split.previewEditor as BoardViewEditor).apply { runLive() }
        }
        val canvas = view!!.component.find<BoardCanvas>().first()
        val key = canvas.layout.components.single { it.id == "key1" }

        // Reads canvas.frame on the EDT; the result is null until a frame exists, which never
        // equals the awaited duty.
        fun led(): Double? {
            var duty: Double? = null
            SwingUtilities.invokeAndWait { duty = canvas.frame?.duty("10", '1') }
            return duty
        }
        fun await(duty: Double) {
            // Polls every 50 ms for up to 120 s; the final assertEquals reports the last value
            // seen if the deadline passes.
            val deadline = System.currentTimeMillis() + 120_000
            while (led() != duty && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(duty, led())
        }
        try {
            await(0.0)                                                      // released: led = ~key = 0
            // Key presses go through the canvas callback on the EDT, as a mouse press would.
            SwingUtilities.invokeAndWait { canvas.onKey(key, true, false) }
            await(1.0)                                                      // held (active low): lit
            SwingUtilities.invokeAndWait { canvas.onKey(key, false, false) }
            await(0.0)
        } finally {
            // The editor is closed even when an await fails.
            SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).closeFile(view!!.file) }
        }
    }
}
