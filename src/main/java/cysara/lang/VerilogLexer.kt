/*
 * Splits a range of Verilog or SystemVerilog text into tokens, one per call to advance. start
 * records the buffer and range end, then calls advance, which starts each token at the previous
 * token's end. advance picks a token kind from the first character, scans to the token's end and
 * stores the kind and range. The helpers number, based and punctuation return end offsets or
 * lengths, and all lookahead goes through at and the bounded regionMatches, so no token passes the
 * range end. getState always returns 0, so lexing can restart at any offset.
 */
package cysara.lang

import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import kotlin.math.min

/**
 * A fast, hand-rolled, stateless token splitter for Verilog / SystemVerilog text.
 */
class VerilogLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    /**
     * tokenStart and tokenEnd describe the current token as a half-open range, and advance treats
     * tokenEnd as the start of the next token.
     */
    private var tokenStart = 0
    private var tokenEnd = 0
    private var type: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        this.end = endOffset
        // Setting tokenEnd rather than tokenStart is required, because advance copies tokenEnd
        // into tokenStart before scanning the first token.
        this.tokenEnd = startOffset
        advance()
    }

    override fun getState(): Int = 0
    override fun getTokenType(): IElementType? = type
    override fun getTokenStart(): Int = tokenStart
    override fun getTokenEnd(): Int = tokenEnd
    override fun getBufferSequence(): CharSequence = buffer
    override fun getBufferEnd(): Int = end

    /**
     * Returns NUL past the range end, so lookahead such as at(i + 2) never indexes outside the
     * range. NUL is not whitespace, a letter or a digit, so scanning loops stop there.
     */
    private fun at(i: Int): Char = if (i < end) buffer[i] else '\u0000'

    override fun advance() {
        tokenStart = tokenEnd
        if (tokenStart >= end) {
            // A null type reports that no tokens are left.
            type = null
            return
        }
        var i = tokenStart
        val c = buffer[i]
        type = when {
            c.isWhitespace() -> {
                while (i < end && buffer[i].isWhitespace()) i++
                TokenType.WHITE_SPACE
            }
            c == '/' && at(i + 1) == '/' -> {
                while (i < end && buffer[i] != '\n') i++
                VerilogTokens.LINE_COMMENT
            }
            c == '/' && at(i + 1) == '*' -> {
                i += 2
                while (i < end && !(buffer[i] == '*' && at(i + 1) == '/')) i++
                i = min(end, i + 2)
                VerilogTokens.BLOCK_COMMENT
            }
            c == '"' -> {
                i++
                while (i < end && buffer[i] != '"' && buffer[i] != '\n') {
                    // A backslash also skips the next character, so \" does not close the string.
                    // This can step one past end, which the min below clamps.
                    if (buffer[i] == '\\') i++
                    i++
                }
                // A string that hits a newline or the range end ends without a closing quote, and
                // the newline is not included.
                if (i < end && buffer[i] == '"') i++
                i = min(i, end)
                VerilogTokens.STRING
            }
            c == '`' -> {
                i++
                while (isIdentPart(at(i))) i++
                VerilogTokens.DIRECTIVE
            }
            // A lone '$' not followed by a letter or underscore falls through to punctuation and
            // becomes BAD_CHARACTER.
            c == '$' && isIdentStart(at(i + 1)) -> {
                i++
                while (isIdentPart(at(i))) i++
                VerilogTokens.SYSTEM_IDENTIFIER
            }
            c == '\\' -> { // escaped identifier: \anything terminated by whitespace
                while (i < end && !buffer[i].isWhitespace()) i++
                VerilogTokens.IDENTIFIER
            }
            isIdentStart(c) -> {
                while (isIdentPart(at(i))) i++
                VerilogTokens.keyword(buffer.subSequence(tokenStart, i)) ?: VerilogTokens.IDENTIFIER
            }
            c.isDigit() -> {
                i = number(i)
                VerilogTokens.NUMBER
            }
            // This branch comes before the '0 branch, so 'b0 is read as a based literal. 'hDEAD at
            // 0 gives based = 6, a single NUMBER.
            c == '\'' && based(i) > i -> { // unsized based literal: 'hDEAD
                i = based(i)
                VerilogTokens.NUMBER
            }
            // The character after the digit must not continue an identifier, so '1; gives a
            // two-character NUMBER followed by ';'.
            c == '\'' && "01xXzZ".contains(at(i + 1)) && !isIdentPart(at(i + 2)) -> { // '0
                i += 2
                VerilogTokens.NUMBER
            }
            else -> {
                val (t, len) = punctuation(i)
                i += len
                t
            }
        }
        tokenEnd = i
    }

    /** Number with optional real / exponent / time-unit / based suffix. Never swallows `.port`. */
    private fun number(start: Int): Int {
        var i = start
        while (i < end && (at(i).isDigit() || at(i) == '_')) i++
        if (at(i) == '.' && at(i + 1).isDigit()) {
            i++
            while (at(i).isDigit() || at(i) == '_') i++
        }
        // i += 2 skips the 'e' and either the first digit or the sign. 2e-3 ends at 4.
        if ((at(i) == 'e' || at(i) == 'E') && (at(i + 1).isDigit() || "+-".contains(at(i + 1)) && at(i + 2).isDigit())) {
            i += 2
            while (at(i).isDigit()) i++
        }
        // A unit counts only if no identifier character follows it, so 10ns gives 4, but 1step
        // leaves the number at 1.
        for (unit in listOf("fs", "ps", "ns", "us", "ms", "s")) {
            if (buffer.regionMatches(i, unit, 0, unit.length) && !isIdentPart(at(i + unit.length))) {
                return i + unit.length
            }
        }
        // A size can be followed by a based part. 8'hFF gives digits up to 1, then based returns
        // 5.
        val b = based(i)
        if (b > i) return b
        return i
    }

    /** End of a based literal such as `'sh1F` starting at [i], or [i] if there is none; spaces or tabs may follow the base. */
    private fun based(i: Int): Int {
        if (at(i) != '\'') return i
        var j = i + 1
        // 'sh1F at 0 runs like this: the sign letter moves j to 2, 'h' to 3, and the digits 1F end
        // at 5.
        if (at(j) == 's' || at(j) == 'S') j++
        if (!"bodh".contains(at(j).lowercaseChar())) return i
        j++
        while (at(j) == ' ' || at(j) == '\t') j++
        val digitsStart = j
        // Any letter counts as a digit here, so x, z and ? are accepted. With no digits, the
        // offset i is returned, so 'h alone is not a literal.
        while (at(j).isLetterOrDigit() || at(j) == '_' || at(j) == '?') j++
        return if (j > digitsStart) j else i
    }

    private fun punctuation(i: Int): Pair<IElementType, Int> {
        val c = buffer[i]
        when (c) {
            '#' -> return if (at(i + 1) == '#') VerilogTokens.OPERATOR to 2 else VerilogTokens.HASH to 1
            '(' -> return VerilogTokens.LPAREN to 1
            ')' -> return VerilogTokens.RPAREN to 1
            ',' -> return VerilogTokens.COMMA to 1
            '.' -> return VerilogTokens.DOT to 1
            ':' -> return when {
                at(i + 1) == ':' -> VerilogTokens.SCOPE to 2
                at(i + 1) == '=' || at(i + 1) == '/' -> VerilogTokens.OPERATOR to 2
                else -> VerilogTokens.COLON to 1
            }
            ';' -> return VerilogTokens.SEMICOLON to 1
            '=' -> return when {
                // == is followed by = or ? to give the three-character === or ==?.
                at(i + 1) == '=' -> if (at(i + 2) == '=' || at(i + 2) == '?') VerilogTokens.OPERATOR to 3 else VerilogTokens.OPERATOR to 2
                at(i + 1) == '>' -> VerilogTokens.OPERATOR to 2
                else -> VerilogTokens.EQ to 1
            }
            '@' -> return VerilogTokens.AT to 1
            '[' -> return VerilogTokens.LBRACKET to 1
            ']' -> return VerilogTokens.RBRACKET to 1
            '{' -> return VerilogTokens.LBRACE to 1
            '}' -> return VerilogTokens.RBRACE to 1
        }
        // Three-character operators are tried before two-character ones, so <<< is not split into
        // << and <.
        val three = listOf("<<<", ">>>", "!==", "===", "<->", "|->", "|=>", "<<=", ">>=")
        if (three.any { buffer.regionMatches(i, it, 0, 3) }) return VerilogTokens.OPERATOR to 3
        val two = listOf("<=", ">=", "!=", "&&", "||", "<<", ">>", "**", "~&", "~|", "~^", "^~",
            "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "->", "++", "--", "+:", "-:")
        if (two.any { buffer.regionMatches(i, it, 0, 2) }) return VerilogTokens.OPERATOR to 2
        if ("+-*/%&|^~!<>?'".contains(c)) return VerilogTokens.OPERATOR to 1
        // Any character in none of the lists becomes a one-character BAD_CHARACTER, so advance
        // always moves forward.
        return VerilogTokens.BAD_CHARACTER to 1
    }

    /** Region comparison bounded by the lexer's end offset rather than the buffer length. */
    private fun CharSequence.regionMatches(offset: Int, other: String, otherOffset: Int, length: Int): Boolean =
        offset + length <= end && (0 until length).all { this[offset + it] == other[otherOffset + it] }

    companion object {
        fun isIdentStart(c: Char): Boolean = c.isLetter() || c == '_'
        /**
         * '$' may continue an identifier but cannot start one.
         */
        fun isIdentPart(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '$'
    }
}
