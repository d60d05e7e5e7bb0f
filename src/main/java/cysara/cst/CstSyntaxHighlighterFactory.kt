/*
 * Supplies the editor highlighter for constraint files. CstLexer splits the text, and each token
 * type maps to a colour key, with identifiers shown as attributes.
 */
package cysara.cst

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

class CstSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = object : SyntaxHighlighterBase() {
        override fun getHighlightingLexer() = CstLexer()

        // Equals signs, semicolons and unknown types map to null, which pack turns into an empty
        // array, so those tokens get no highlighting.
        override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> = pack(when (tokenType) {
            CstTokens.KEYWORD -> CstColors.KEYWORD
            CstTokens.STRING -> CstColors.STRING
            CstTokens.NUMBER -> CstColors.NUMBER
            CstTokens.COMMENT -> CstColors.COMMENT
            CstTokens.IDENTIFIER -> CstColors.ATTRIBUTE
            else -> null
        })
    }
}
