/*
 * Runs registered Verilog inspections through the host's analysis on opened files. The cases are a
 * blocking assignment inside a clocked always block with its fix, an unused wire, and an
 * instance's unknown and unconnected ports. problems picks one registered inspection by its tool's
 * class and runs it in on-the-fly mode on the file's parsed form.
 */
package cysara.lang

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.Project
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The inspections plugin.xml registers, as the host's analysis runs them on an open file, and their fixes. */
class VerilogInspectionsTest {
    @TempDir
    lateinit var dir: Path

    private fun problems(editor: com.intellij.openapi.fileEditor.TextEditor, tool: Class<*>): List<HighlightInfo> {
        // single fails if no registered inspection, or more than one, has a tool of that class.
        val inspection = DaemonCodeAnalyzerEx.inspections(VerilogLanguage).single { tool.isInstance(it.tool) }
        return DaemonCodeAnalyzerEx.inspect(psiOf(editor), inspection, isOnTheFly = true)
    }

    @Test
    fun `a blocking assignment in a clocked block is reported and the fix swaps it`() {
        dir.resolve("top.v").writeText("module top(input clk);\n  reg q;\n  always @(posedge clk) begin\n    q = ~q;\n  end\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        val problem = problems(editor, VerilogAssignmentStyleInspection::class.java).single()
        // The problem's range is only the = sign, not the whole statement.
        assertEquals("=", editor.document.text.substring(problem.startOffset, problem.endOffset))
        SwingUtilities.invokeAndWait { problem.fixes.single().invoke(editor.project, editor.editor, psiOf(editor)) }
        assertTrue("    q <= ~q;" in editor.document.text, editor.document.text)
        // A second run on the changed file must find nothing left to report.
        assertTrue(problems(editor, VerilogAssignmentStyleInspection::class.java).isEmpty())
    }

    @Test
    fun `unused signals and instance ports are reported`() {
        dir.resolve("sub.v").writeText("module sub(input a, output q);\n  assign q = a;\nendmodule\n")
        // u_sub connects a, names bogus, which sub lacks, and leaves out q; idle is declared but
        // never read.
        dir.resolve("top.v").writeText("module top(input clk);\n  wire idle;\n  sub u_sub(.a(clk), .bogus(clk));\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        val text = editor.document.text
        val unused = problems(editor, VerilogUnusedSignalInspection::class.java).single()
        assertEquals("idle", text.substring(unused.startOffset, unused.endOffset))
        val ports = problems(editor, VerilogInstancePortsInspection::class.java)
        // bogus is the error, and the unconnected port q is a weak warning whose text ends with
        // the port's name.
        val unknown = ports.single { it.severity == HighlightSeverity.ERROR }
        assertEquals("bogus", text.substring(unknown.startOffset, unknown.endOffset))
        assertTrue(ports.single { it.severity == HighlightSeverity.WEAK_WARNING }.description!!.endsWith(": q"), ports.toString())
    }
}
