/*
 * Splits constraint text into tokens with no state carried between them: start sets the range and
 * reads the first token, and each advance reads the next from where the last one ended, until the
 * end offset gives a null type.
 */
package cysara.cst

import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

class CstLexer : LexerBase() {

    private var buffer: CharSequence = ""
    private var end = 0
    private var start = 0
    private var tokenEnd = 0
    private var type: IElementType? = null

    /**
     * initialState is ignored and getState always returns 0, since each token is read from the
     * text alone.
     */
    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        tokenEnd = startOffset
        advance()
    }

    override fun getState(): Int = 0

    override fun getTokenType(): IElementType? = type

    override fun getTokenStart(): Int = start

    override fun getTokenEnd(): Int = tokenEnd

    override fun getBufferSequence(): CharSequence = buffer

    override fun getBufferEnd(): Int = end

    override fun advance() {
        start = tokenEnd
        if (start >= end) {
            type = null
            return
        }
        var i = start
        val c = buffer[i]
        type = when {
            c.isWhitespace() -> {
                while (i < end && buffer[i].isWhitespace()) i++
                TokenType.WHITE_SPACE
            }
            c == '/' && i + 1 < end && buffer[i + 1] == '/' -> {
                while (i < end && buffer[i] != '\n') i++
                CstTokens.COMMENT
            }
            // A string missing its closing quote stops at the line break, so it spoils only its
            // own line.
            c == '"' -> {
                i++
                while (i < end && buffer[i] != '"' && buffer[i] != '\n') i++
                if (i < end && buffer[i] == '"') i++
                CstTokens.STRING
            }
            c == '=' -> { i++; CstTokens.EQ }
            c == ';' -> { i++; CstTokens.SEMICOLON }
            c.isDigit() -> {
                while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '.')) i++
                CstTokens.NUMBER
            }
            // Dots and brackets stay inside a word, so `a[3]` or `a.b` is one token, and only the
            // whole word is checked against the keywords.
            c.isLetter() || c == '_' -> {
                while (i < end && (buffer[i].isLetterOrDigit() || buffer[i] == '_' || buffer[i] == '.' || buffer[i] == '[' || buffer[i] == ']')) i++
                if (CstTokens.keywords.contains(buffer.subSequence(start, i).toString())) CstTokens.KEYWORD
                else CstTokens.IDENTIFIER
            }
            else -> { i++; TokenType.BAD_CHARACTER }
        }
        tokenEnd = i
    }
}
