package cysara.blocks

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** The blocks tab as the host opens it on a Verilog file: its edits go through the licence's write gate. */
class BlocksEditorTest {
    @TempDir
    lateinit var root: Path

    @BeforeEach
    fun config() {
        // A fresh config directory per test, so no licence or setting from another run is seen.
        System.setProperty("cysara.config.dir", root.resolve("config").toString())
    }

    private val source = "module top(input clk, output reg [3:0] count);\n    always @(posedge clk) count <= count + 1;\nendmodule\n"

    /**
     * Opens [file] in [project], shows its blocks (the parse that showing the tab starts) and applies
     * [ops] one after the other as the canvas does, each made from the text as it is by then.
     */
    private fun edit(project: Project, file: Path, vararg ops: (BlockFile, Block) -> BlockEdits.Op): String {
        // Each call rewrites the file, so every sequence of edits starts from source.
        file.writeText(source)
        var text = ""
        // Editor and document work runs on the event dispatch thread; invokeAndWait blocks, so
        // text is set before the return.
        SwingUtilities.invokeAndWait {
            val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file)!!
            val split = FileEditorManager.getInstance(project).openFile(vf, false).filterIsInstance<TextEditorWithPreview>().single()
            val blocks = split.previewEditor as VerilogBlocksEditor
            // The tab is never shown here, so its private parse is called by reflection, as
            // showing it would do.
            VerilogBlocksEditor::class.java.getDeclaredMethod("parse").apply { isAccessible = true }.invoke(blocks)
            val document = FileDocumentManager.getInstance().getDocument(vf)!!
            for (op in ops) {
                // Each op is built from the document as it is after the previous edit, never from
                // offsets of an older parse.
                val f = BlockParser.parse(document.text)
                blocks.edit(op(f, f.root.blocks.single { it.kind == BlockKind.MODULE }))
            }
            text = document.text
        }
        return text
    }

    private val edge = { _: BlockFile, module: Block ->
        val always = (module.slots.first() as ListSlot).blocks.single()
        BlockEdits.SetField(always.fields.single { it.kind == FieldKind.EDGE }.range, "negedge")
    }
    private val width = { f: BlockFile, module: Block -> BlockEdits.SetWidth(f.signals(module).getValue("count").declaration!!, "8") }

    @Test
    fun `block edits change the text outside the project and are refused inside it without a licence`() {
        val project = Project(root.resolve("p").createDirectories())

        // A project file: the write gate (LicenseWritingAccessProvider) refuses, the text stays.
        val inside = root.resolve("p/top.v")
        // Both the document text and the file on disk must still equal source after the refused
        // edit.
        assertEquals(source, edit(project, inside, edge))
        assertEquals(source, inside.readText())

        // A file outside the project is writable: each edit is one narrow replacement, reparsed in between.
        val outside = root.resolve("elsewhere").createDirectories().resolve("top.v")
        // Both edits apply in order: posedge becomes negedge, then [3:0] becomes [7:0].
        assertEquals(source.replace("posedge", "negedge").replace("[3:0]", "[7:0]"), edit(project, outside, edge, width))
    }
}
