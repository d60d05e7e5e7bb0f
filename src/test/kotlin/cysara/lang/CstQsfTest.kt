/*
 * Checks constraint-file support on real files in a temporary project folder. Each test writes a
 * project JSON naming the top module, a board and the constraint file, then writes a one-module
 * Verilog source and the constraints, and opens the constraint file in the host editor. The CST
 * test checks lexer colouring and the annotator's warnings. The QSF test checks the error on an
 * unknown signal, the file-level fix that appends assignments for unconstrained ports, and
 * completion of pins and signals.
 */
package cysara.lang

import com.intellij.codeInsight.completion.CompletionRunner
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.highlighter.LexerHighlighting
import com.intellij.openapi.project.Project
import cysara.cst.CstColors
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Gowin CST and Quartus QSF files of a project, opened in the host's editor. */
class CstQsfTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a CST file is coloured and its ports are checked against the top module`() {
        dir.resolve("p.cysara.json").writeText("""{"top": "top", "boardId": "tangnano4k", "sources": ["top.v"], "constraints": "pins.cst"}""")
        dir.resolve("top.v").writeText("module top(input clk, output led);\nendmodule\n")
        dir.resolve("pins.cst").writeText("IO_LOC \"clk\" 45;\nIO_LOC \"bogus\" 10;\nIO_LOC \"led\" 45;\n")
        val editor = openInHost(Project(dir), dir, "pins.cst")
        val text = editor.document.text
        val tokens = LexerHighlighting.tokens(LexerHighlighting.highlighterFor(editor.project, editor.getFile())!!, text)
        // The first token of the file is IO_LOC, so its attributes must include the keyword
        // colour.
        assertTrue(CstColors.KEYWORD in tokens.first().keys, tokens.toString())
        val warnings = DaemonCodeAnalyzerEx.externalAnnotate(psiOf(editor), editor.editor)
        // Two warnings are expected: one on the port bogus, which top lacks, and one on a single
        // use of pin 45, which the file gives twice. sorted() then reversed() yields descending
        // order, so the list reads "bogus" then "45".
        assertEquals(listOf("bogus", "45"), warnings.map { text.substring(it.startOffset, it.endOffset) }.sorted().reversed(), warnings.toString())
        assertTrue(warnings.all { it.severity == HighlightSeverity.WARNING })
    }

    @Test
    fun `a QSF file is checked, its fix adds the missing pins, and pins and signals complete with their direction`() {
        dir.resolve("p.cysara.json").writeText("""{"top": "top", "boardId": "know-n3010", "sources": ["top.v"], "constraints": "pins.qsf"}""")
        // The line comment puts the word input on the line just before led's output, and the last
        // completion check relies on that word being ignored.
        dir.resolve("top.v").writeText("module top(input clk, input key, // input key\n  output led);\nendmodule\n")
        dir.resolve("pins.qsf").writeText("set_location_assignment PIN_23 -to clk\nset_location_assignment PIN_87 -to nosuch\n")
        val editor = openInHost(Project(dir), dir, "pins.qsf")
        val infos = DaemonCodeAnalyzerEx.externalAnnotate(psiOf(editor), editor.editor)
        // nosuch is the only name that is not a port of top, so it is the one error, while the
        // unconstrained ports key and led come as a single file-level problem.
        val unknown = infos.single { it.severity == HighlightSeverity.ERROR }
        assertEquals("nosuch", editor.document.text.substring(unknown.startOffset, unknown.endOffset))
        val missing = infos.single { it.isFileLevel }
        SwingUtilities.invokeAndWait { missing.fixes.single().invoke(editor.project, editor.editor, psiOf(editor)) }
        // The fix leaves the pin number empty after PIN_ and adds key before led, following the
        // module's port order; clk is already assigned, so it gets no line.
        assertTrue(editor.document.text.endsWith("PIN_ -to key\nset_location_assignment PIN_ -to led\n"), editor.document.text)

        // Replaces the whole document with line and completes at its end, mapping each lookup
        // string to its type text, which carries a signal's direction.
        fun complete(line: String): Map<String, String?> {
            SwingUtilities.invokeAndWait { editor.document.setText(line) }
            return CompletionRunner.complete(psiOf(editor), editor.editor, line.length).items
                .associate { it.lookupString to LookupElementPresentation().also(it::renderElement).typeText }
        }
        // Pin lookups after PIN_ are bare numbers, so 88 is checked as a key of the map.
        assertTrue("88" in complete("set_location_assignment PIN_"), "pins of the board")
        assertEquals("output", complete("set_location_assignment PIN_88 -to ")["led"], "a comment's word is no direction")
    }
}
