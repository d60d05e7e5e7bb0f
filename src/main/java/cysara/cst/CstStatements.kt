/*
 * Parses constraint text into statements by walking CstLexer tokens. It tracks only the current
 * keyword and the first quoted name after it.
 */
package cysara.cst

import com.intellij.openapi.util.TextRange

object CstStatements {
    fun parse(text: CharSequence): List<CstStatement> {
        val lexer = CstLexer(); lexer.start(text)
        val out = ArrayList<CstStatement>(); var keyword: String? = null; var name: Pair<String, TextRange>? = null
        while (lexer.tokenType != null) {
            val type = lexer.tokenType
            val range = TextRange(lexer.tokenStart, lexer.tokenEnd)
            when (type) {
                CstTokens.KEYWORD -> { keyword = lexer.tokenText; name = null }
                CstTokens.STRING -> if (keyword != null && name == null) {
                    // The name range leaves out the quotes. For an empty string "" that inner
                    // range is empty, so the whole token range is used.
                    name = lexer.tokenText.trim('"') to TextRange(range.startOffset + 1, range.endOffset - 1).let { if (it.isEmpty) range else it }
                }
                // For IO_LOC, the first number or identifier after the name is the pin and ends
                // the statement, so the semicolon that follows adds nothing.
                CstTokens.NUMBER, CstTokens.IDENTIFIER -> if (keyword == "IO_LOC" && name != null) {
                    out += CstStatement(keyword, name.first, name.second, lexer.tokenText, range); keyword = null
                }
                // Other keywords end at a semicolon, and a statement with no quoted name is
                // dropped.
                CstTokens.SEMICOLON -> { if (keyword != null && name != null) out += CstStatement(keyword, name.first, name.second, null, null); keyword = null; name = null }
            }
            lexer.advance()
        }
        return out
    }
}
