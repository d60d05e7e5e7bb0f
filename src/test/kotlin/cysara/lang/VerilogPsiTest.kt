/*
 * Works directly on the parsed Verilog tree, with no editor open. open finds the file through the
 * local file system and casts its parsed form to VerilogFile. The first test checks module and
 * instance parsing and that an instance resolves to the module in the other file. The second runs
 * the undeclared-name inspection, applies its fix, and then checks a name in a case's default
 * branch.
 */
package cysara.lang

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A Verilog file parsed through the ParserDefinition plugin.xml registers, and one inspection with its fix. */
class VerilogPsiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The cast fails if the parsed form of the file is not a VerilogFile.
     */
    private fun open(project: Project, name: String) =
        PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!) as VerilogFile

    @Test
    fun `parses modules and resolves an instance across files`() {
        dir.resolve("sub.v").writeText("module sub(input clk, output q);\nendmodule\n")
        dir.resolve("top.v").writeText("module top(input clk);\n  wire q;\n  sub u_sub(.clk(clk), .q(q));\nendmodule\n")
        val project = Project(dir)
        val top = open(project, "top.v")
        assertEquals(listOf("top"), top.modules.map { it.name })
        val instance = top.modules.single().instances.single()
        // assertSame requires the identical module object that sub.v's parsed tree holds.
        assertSame(open(project, "sub.v").modules.single(), instance.target())
        // Port names come in declaration order.
        assertEquals(listOf("clk", "q"), instance.target()!!.portNames)
    }

    @Test
    fun `undeclared name is reported and the fix declares it`() {
        dir.resolve("top.v").writeText("module top(input a);\n  assign b = a;\nendmodule\n")
        val project = Project(dir)
        val file = open(project, "top.v")
        val undeclared = DaemonCodeAnalyzerEx.inspections(VerilogLanguage).single { it.tool is VerilogUndeclaredInspection }
        val problem = DaemonCodeAnalyzerEx.inspect(file, undeclared, isOnTheFly = true).single()
        assertEquals("b", file.text.substring(problem.startOffset, problem.endOffset))
        // The fix is invoked with a null editor, so it has to change the file's document by
        // itself.
        problem.fixes.single().invoke(project, null, file)
        val document = FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!
        assertTrue("wire b;" in document.text, document.text)
        // The file is fetched again so the inspection sees the tree after the edit.
        assertTrue(DaemonCodeAnalyzerEx.inspect(open(project, "top.v"), undeclared, isOnTheFly = true).isEmpty())

        // A name right after `default:` is assigned, not a block label.
        dir.resolve("pick.v").writeText("module pick(input a);\n  always @* case (a)\n    default: y = a;\n  endcase\nendmodule\n")
        val pick = open(project, "pick.v")
        // a is a declared port, so y is the only problem in this file.
        val unknown = DaemonCodeAnalyzerEx.inspect(pick, undeclared, isOnTheFly = true).single()
        assertEquals("y", pick.text.substring(unknown.startOffset, unknown.endOffset))
    }
}
