// Stand-in for the IntelliJ Platform: lexer-based colouring of a text, as an editor highlighter does it: each
// token of the file type's syntax highlighter with the scheme's colours of its keys.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

object LexerHighlighting {
    class Token(val start: Int, val end: Int, val type: IElementType, val keys: List<TextAttributesKey>) {
        /** The colours of the token: those of its last key that has any. */
        val attributes: TextAttributes?
            get() = keys.asReversed().firstNotNullOfOrNull { EditorColorsManager.getInstance().globalScheme.getAttributes(it) }

        override fun toString(): String = "$type[$start,$end)$keys"
    }

    /** The syntax highlighter of [file]'s type, or null when it has none. */
    @JvmStatic
    fun highlighterFor(project: Project?, file: VirtualFile): SyntaxHighlighter? =
        highlighterFor(project, FileTypeManager.getInstance().getFileTypeByFileName(file.name), file)

    @JvmStatic
    fun highlighterFor(project: Project?, fileType: FileType, file: VirtualFile?): SyntaxHighlighter? =
        SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, file)

    @JvmStatic
    fun tokens(highlighter: SyntaxHighlighter, text: CharSequence): List<Token> {
        val lexer = highlighter.highlightingLexer
        lexer.start(text, 0, text.length, 0)
        val tokens = ArrayList<Token>()
        while (true) {
            val type = lexer.tokenType ?: break
            if (lexer.tokenEnd <= lexer.tokenStart) break
            tokens += Token(lexer.tokenStart, lexer.tokenEnd, type, highlighter.getTokenHighlights(type).filterNotNull())
            lexer.advance()
        }
        return tokens
    }
}
