/*
 * Opens the blink example's pins.qsf through FileEditorManager, so the host builds a
 * TextEditorWithPreview whose preview is a BoardViewEditor. The find and tree helpers then reach
 * that view's Swing components. One test edits the pin column of the JTable and checks that the
 * canvas mapping and the saved file follow it, and that a direct document edit flows back into the
 * table. The other loads paths in the 3D tab's browser and reads each load's status from the
 * browser's label.
 */
package cysara.board

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** The board view as the host opens it on the example project's constraints file. */
class BoardViewTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun config() {
        // Each test keeps its configuration under its own temp folder.
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
    }

    /** The blink example, its constraints file opened in the editor area. */
    private fun openExample(): Pair<Path, BoardViewEditor> {
        val folder = root.resolve("blink").createDirectories()
        for (name in listOf("blink.cysara.json", "top.v", "tb.sv", "pins.qsf")) {
            // getResourceAsStream gives null for an absent resource, and !! then throws.
            folder.resolve(name).writeBytes(javaClass.getResourceAsStream("/cysara/examples/blink/$name")!!.readBytes())
        }
        val qsf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve("pins.qsf"))!!
        val editors = FileEditorManager.getInstance(Project(folder)).openFile(qsf, false)
        // single requires that the qsf opens in exactly one split editor.
        return folder to editors.filterIsInstance<TextEditorWithPreview>().single().previewEditor as BoardViewEditor
    }

    @Test
    fun `binding and unbinding a pin in the pin table rewrites the constraints file`() {
        val (folder, view) = openExample()
        SwingUtilities.invokeAndWait {
            val tabs = view.component.find<JTabbedPane>().single()
            assertEquals(4, tabs.tabCount)                                      // board, pin table, diagram, 3D
            val canvas = view.component.find<BoardCanvas>().first()
            assertEquals("led", canvas.mapping!!.byPin.getValue("87").single().signal)

            val table = view.component.find<JTable>().single()
            // The led row is found by its signal in column 0; column 2 holds its pin, so setting
            // that cell rebinds the signal.
            val led = (0 until table.model.rowCount).single { table.model.getValueAt(it, 0) == "led" }
            table.model.setValueAt("86", led, 2)
            assertEquals("led", canvas.mapping!!.byPin.getValue("86").single().signal)
            // The table edits the document; saving writes it out so the file on disk can be
            // checked.
            FileDocumentManager.getInstance().saveAllDocuments()
            assertTrue("set_location_assignment PIN_86 -to led" in folder.resolve("pins.qsf").readText())

            // An empty pin unbinds led: no "-to led" line is left, while clk's line stays.
            table.model.setValueAt("", led, 2)
            FileDocumentManager.getInstance().saveAllDocuments()
            assertFalse("-to led" in folder.resolve("pins.qsf").readText())
            assertTrue("set_location_assignment PIN_23 -to clk" in folder.resolve("pins.qsf").readText())
        }

        // The signal's two lines end a file that has no final newline.
        val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByNioFile(folder.resolve("pins.qsf"))!!)!!
        SwingUtilities.invokeAndWait {
            WriteCommandAction.runWriteCommandAction(null, null, null, Runnable {
                // Two lines bind led, the last with no newline after it.
                document.setText("set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_86 -to led\nset_location_assignment PIN_87 -to led")
            })
        }
        val table = view.component.find<JTable>().single()
        val led = (0 until table.model.rowCount).single { table.model.getValueAt(it, 0) == "led" }
        // The table picks up document changes on its own schedule, so this polls on the EDT for up
        // to 10 s until led's row shows pin 86.
        val deadline = System.currentTimeMillis() + 10_000
        var pin: Any? = null
        while (pin != "86" && System.currentTimeMillis() < deadline) SwingUtilities.invokeAndWait { pin = table.model.getValueAt(led, 2) }
        SwingUtilities.invokeAndWait { table.model.setValueAt("", led, 2) }
        // Clearing led removes both of its lines, including the last one that had no newline,
        // leaving clk's line ending in a newline.
        assertEquals("set_location_assignment PIN_23 -to clk\n", document.text)
    }

    @Test
    fun `the 3D tab serves its page and the three_js scripts through its own handler`() {
        val (_, view) = openExample()
        val board3d = view.component.find<Board3DView>().single()
        SwingUtilities.invokeAndWait { board3d.shown() }
        // Reflection reads the private browser field so the test can load any path through it.
        val browser = Board3DView::class.java.getDeclaredField("browser").apply { isAccessible = true }
            .get(board3d) as com.intellij.ui.jcef.JBCefBrowser
        // The stand-in browser's component names the address it loaded and the status the handler gave.
        fun load(path: String): String {
            // Every path is requested under the cysara-board3d.local host.
            browser.loadURL("http://cysara-board3d.local/$path")
            val label = board3d.find<JLabel>().single()
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                var text = ""
                SwingUtilities.invokeAndWait { text = label.text.orEmpty() }
                // The label is expected to hold "/<path> (<status>)"; the text between the
                // parentheses is returned.
                if ("/$path (" in text) return text.substringAfter("/$path (").substringBefore(")")
                Thread.sleep(50)
            }
            // error throws IllegalStateException if no status appears within 20 s.
            error("$path never loaded")
        }
        assertEquals("200", load("index.html"))
        for (file in Board3DView.FILES) assertEquals("200", load(file), file)
        // A path on that host outside the page and Board3DView.FILES must get 404.
        assertEquals("404", load("elsewhere.js"))
    }
}

/** The components of type [T] under this one. */
internal inline fun <reified T> Component.find(): List<T> = tree().filterIsInstance<T>()

/**
 * Depth first, each parent before its children; a non-container gives only itself.
 */
internal fun Component.tree(): List<Component> =
    listOf(this) + (this as? Container)?.components.orEmpty().flatMap { it.tree() }
