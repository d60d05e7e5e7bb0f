/*
 * Exercises Verilog editing through the host's text editor on files in a temporary folder: opening
 * and colouring, folding, brace matching, line comments, completion with insertion, reformatting
 * and indentation on Enter and typing. openInHost and psiOf are shared with the other tests in
 * this package. openInHost creates the editor on the Swing thread, and psiOf fetches the parsed
 * file that the analysis calls take. Each document change and completion insert runs inside
 * SwingUtilities.invokeAndWait, so the assertions that follow see the finished edit.
 */
package cysara.lang

import com.intellij.codeInsight.completion.CompletionRunner
import com.intellij.codeInsight.editorActions.TypedHandlers
import com.intellij.codeInsight.generation.CommentByLine
import com.intellij.codeInsight.highlighting.BraceMatchingUtil
import com.intellij.lang.folding.LanguageFolding
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.highlighter.LexerHighlighting
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.text.PlainTextEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleManager
import java.awt.Color
import java.nio.file.Path
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.StyleConstants
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Opens [name] of [project] in the host's text editor, as the editor area does. */
internal fun openInHost(project: Project, dir: Path, name: String): PlainTextEditor {
    // Fails with a null-pointer error if the file is not on disk, so callers must write it before
    // opening.
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!
    var editor: PlainTextEditor? = null
    // The editor is created on the Swing thread and handed out through the captured var; the cast
    // fails for any other editor type.
    SwingUtilities.invokeAndWait { editor = TextEditorProvider.getInstance().createEditor(project, file) as PlainTextEditor }
    return editor!!
}

/**
 * Each !! throws when the editor has no project or the file has no parsed form.
 */
internal fun psiOf(editor: TextEditor): PsiFile = PsiManager.getInstance((editor.editor.project)!!).findFile(editor.getFile())!!

/** The Verilog editing jobs in the host's text editor. */
class VerilogEditorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so each use reads the current global scheme rather than a cached one.
     */
    private val scheme get() = EditorColorsManager.getInstance().globalScheme

    @Test
    fun `a Verilog file opens coloured by the lexer and the annotator, read-only behind the licence gate`() {
        dir.resolve("top.v").writeText("module top(input clk);\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        // The content component is used as a styled text pane, so colours come from the character
        // attributes of its document.
        val pane = editor.editor.contentComponent as JTextPane
        fun colourAt(offset: Int): Color? {
            var colour: Color? = null
            // Reads, on the Swing thread, the foreground of the character element holding offset;
            // offset 0 falls in module and offset 8 in top.
            SwingUtilities.invokeAndWait { colour = StyleConstants.getForeground(pane.styledDocument.getCharacterElement(offset).attributes) }
            return colour
        }
        assertEquals(scheme.getAttributes(VerilogColors.KEYWORD)!!.foregroundColor, colourAt(0))
        // The annotator's colour of the module name arrives with the analysis, off the Swing thread.
        val moduleName = scheme.getAttributes(VerilogColors.MODULE_NAME)!!.foregroundColor
        val until = System.currentTimeMillis() + 20_000
        // Polls every 100 ms for up to 20 seconds; after the loop, the assertion reports the
        // colour last seen.
        while (colourAt(8) != moduleName && System.currentTimeMillis() < until) Thread.sleep(100)
        assertEquals(moduleName, colourAt(8))
        // No licence is set up in this test, so the editor must stay read-only.
        assertFalse(editor.writable(), "an unlicensed install may not change project files")
    }

    @Test
    fun `folding, brace matching and line comments`() {
        val text = "module top(input clk);\n  always @(posedge clk) begin\n    x <= 1;\n  end\nendmodule\n"
        dir.resolve("top.v").writeText(text)
        val editor = openInHost(Project(dir), dir, "top.v")
        val document = editor.document
        val regions = LanguageFolding.buildFoldingRegions(psiOf(editor), document)
        // A region must cover just the body between begin and end once whitespace is trimmed, and
        // must fold to ....
        assertTrue(regions.any { text.substring(it.descriptor.range.startOffset, it.descriptor.range.endOffset).trim() == "x <= 1;" && it.placeholder == "..." }, regions.toString())
        val highlighter = LexerHighlighting.highlighterFor(editor.project, editor.getFile())!!
        val begin = text.indexOf("begin")
        // begin and end match as a pair. indexOf("end\n") finds the block's end, because endmodule
        // has an m after its end, not a newline.
        assertEquals(text.indexOf("end\n"), BraceMatchingUtil.findMatch(VerilogLanguage, highlighter, text, begin)!!.first)
        // The first ( opens the port list and the first ) closes it.
        assertEquals(text.indexOf(")"), BraceMatchingUtil.findMatch(VerilogLanguage, highlighter, text, text.indexOf("("))!!.first)
        // The first toggle puts "// " at column 0, ahead of the original four-space indent; the
        // second toggle must restore the text exactly.
        SwingUtilities.invokeAndWait { CommentByLine.toggle(document, VerilogLanguage, 2, 2) }
        assertEquals("//     x <= 1;", document.text.lines()[2])
        SwingUtilities.invokeAndWait { CommentByLine.toggle(document, VerilogLanguage, 2, 2) }
        assertEquals(text, document.text)
    }

    @Test
    fun `completion offers declared names and modules`() {
        dir.resolve("counter.v").writeText("module counter(input clk);\nendmodule\n")
        // The file holds three partial words, each at a line's end: `de on the first line, re
        // after assign, and co alone in the body.
        dir.resolve("top.v").writeText("`de\nmodule top(input clk);\n  wire ready_q;\n  assign ready_q = re\n  co\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        val text = editor.document.text
        fun complete(at: Int) = CompletionRunner.complete(psiOf(editor), editor.editor, at).items.map { it.lookupString }
        // indexOf(" re\n") + 3 is the offset just after re, where completion runs.
        assertTrue("ready_q" in complete(text.indexOf(" re\n") + 3), complete(text.indexOf(" re\n") + 3).toString())
        val atCo = text.indexOf(" co\n") + 3
        assertTrue("counter" in complete(atCo), complete(atCo).toString())
        // Completion runs again to get the result whose prefix the insert will replace.
        val result = CompletionRunner.complete(psiOf(editor), editor.editor, atCo)
        SwingUtilities.invokeAndWait {
            // prefixOf gives the typed co, which the insert replaces with counter.
            CompletionRunner.insert(editor.document, atCo, result.prefixOf(result.items.first { it.lookupString == "counter" }), result.items.first { it.lookupString == "counter" })
        }
        assertTrue("  counter\n" in editor.document.text, editor.document.text)
        // A directive replaces its backtick too.
        val directive = CompletionRunner.complete(psiOf(editor), editor.editor, 3)
        // Offset 3 is right after `de, and define is picked by its full lookup string, backtick
        // included, so a kept backtick would show as a doubled one.
        val define = directive.items.first { it.lookupString == "`define" }
        SwingUtilities.invokeAndWait { CompletionRunner.insert(editor.document, 3, directive.prefixOf(define), define) }
        assertTrue(editor.document.text.startsWith("`define\n"), editor.document.text)
    }

    @Test
    fun `reformat gives the formatter's result, Enter and typing get the line indent`() {
        // Every line starts at column 0, so every indent in the result comes from the formatter.
        dir.resolve("top.v").writeText("module top(input clk);\nreg q;\nalways @(posedge clk) begin\nq <= ~q;\nend\nendmodule\n")
        val editor = openInHost(Project(dir), dir, "top.v")
        val codeStyle = CodeStyleManager.getInstance(editor.project)
        SwingUtilities.invokeAndWait { assertTrue(codeStyle.reformatText(psiOf(editor))) }
        val formatted = editor.document.text
        // The formatter indents four spaces per block level and adds a space between the module
        // name and its port list.
        assertEquals(listOf("module top (input clk);", "    reg q;", "    always @(posedge clk) begin", "        q <= ~q;", "    end", "endmodule"), formatted.trim().lines())
        // A new line after `begin` gets the body's indent.
        val afterBegin = formatted.indexOf("begin\n") + 6
        SwingUtilities.invokeAndWait { editor.document.insertString(afterBegin, "\n") }
        assertEquals("        ", codeStyle.getLineIndent(editor.editor, psiOf(editor), afterBegin))
        // `end` typed at the wrong indent moves to its block's.
        val text = editor.document.text
        SwingUtilities.invokeAndWait {
            // The empty line becomes end at eight spaces, one level too deep. The caret then sits
            // right after its d (8 spaces plus 3 letters), as after a keystroke, and the text is
            // not extended by the handler call.
            editor.document.replaceString(afterBegin, afterBegin + 1, "        end\n")
            (editor.editor.contentComponent as JTextPane).caretPosition = afterBegin + 11
            TypedHandlers.charTyped('d', editor.project, editor.editor, psiOf(editor))
        }
        assertEquals("    end", editor.document.text.lines()[3], text)
    }
}
