/*
 * Wraps one lexer token with its absolute offsets, plus classification helpers that the indenter
 * uses to skip comments and to match brackets and keywords.
 */
package cysara.lang.format

import com.intellij.psi.tree.IElementType
import cysara.lang.VerilogTokens

/** A token with its absolute offsets. */
internal class Tok(val type: IElementType, val start: Int, val end: Int, val text: String) {
    /** Line comments minus trailing whitespace; other tokens unchanged. */
    val visibleText: String get() = if (type == VerilogTokens.LINE_COMMENT) text.trimEnd() else text
    fun isComment() = type == VerilogTokens.LINE_COMMENT || type == VerilogTokens.BLOCK_COMMENT
    /**
     * Keyword status comes from the token type, not from the text.
     */
    fun isKeyword() = type in VerilogTokens.KEYWORDS
    fun isOpenBracket() = type == VerilogTokens.LPAREN || type == VerilogTokens.LBRACKET || type == VerilogTokens.LBRACE
    fun isCloseBracket() = type == VerilogTokens.RPAREN || type == VerilogTokens.RBRACKET || type == VerilogTokens.RBRACE
    /**
     * True only for keyword tokens whose text equals one of the names; an identifier with the same
     * spelling fails.
     */
    fun kw(vararg names: String) = isKeyword() && text in names
}
