/*
 * After each typed character in a Verilog file, re-indents the current line when the text before
 * the caret, trimmed, is exactly a block-closing keyword, "else" or ")", and no identifier
 * character follows the caret. The target indent comes from VerilogFormatter.lineIndent at the
 * line start, and only the line's leading spaces and tabs are replaced. Every path returns
 * CONTINUE, so other typed handlers still run.
 */
package cysara.lang.format

import com.intellij.application.options.CodeStyle
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import cysara.lang.VerilogFile
import cysara.lang.VerilogTokens

class VerilogTypedHandler : TypedHandlerDelegate() {
    private val reindentWords = VerilogTokens.blockClosers + "else"

    override fun charTyped(
        c: Char,
        project: Project,
        editor: Editor,
        file: PsiFile,
    ): Result {
        // This check rejects most keystrokes before any document text is read: only identifier
        // characters and ')' can complete a trigger.
        if (file !is VerilogFile || (!c.isLetterOrDigit() && c != '_' && c != ')')) {
            return Result.CONTINUE
        }
        val document = editor.document
        val caret = editor.caretModel.offset
        val line = document.getLineNumber(caret)
        val lineStart = document.getLineStartOffset(line)
        val before = document.immutableCharSequence.subSequence(lineStart, caret).toString()
        // Re-indent only when what we just finished typing is a line-leading keyword
        // (end/endmodule/else/...) or a closing paren; never an identifier continued later.
        val trimmed = before.trim()
        if (trimmed !in reindentWords && trimmed != ")") {
            return Result.CONTINUE
        }
        // If the caret is in the middle of a word, for example "end|x", the keyword is not yet
        // complete, so the line is left alone.
        val after = document.immutableCharSequence.subSequence(caret, document.getLineEndOffset(line))
            .toString()
        if (after.firstOrNull()?.let { it.isLetterOrDigit() || it == '_' } == true) {
            return Result.CONTINUE
        }
        val settings = CodeStyle.getSettings(editor)
        val indent = VerilogFormatter.lineIndent(
            document.immutableCharSequence,
            lineStart,
            VerilogCodeStyle.options(settings),
        ) ?: return Result.CONTINUE
        // Example: the text before the caret is eight spaces then "end" and the formatter returns
        // four spaces; the first eight characters are replaced, leaving four spaces then "end".
        val currentIndent = before.takeWhile { it == ' ' || it == '\t' }
        if (indent != currentIndent) {
            document.replaceString(lineStart, lineStart + currentIndent.length, indent)
        }
        return Result.CONTINUE
    }
}
