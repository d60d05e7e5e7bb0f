/*
 * Reformats Verilog source by lexing it into non-whitespace tokens, grouping them into physical
 * lines, and choosing the whitespace gap before every token. edits() runs the steps in a fixed
 * order: computeIndents sets each line's indentation through an IndentMachine, analyze()
 * classifies tokens, the gap loop fills gaps from indentation and the spacing rules, and align()
 * pads gaps so related lines form columns. The gaps array is the state these steps share. A final
 * pass compares each gap with the original text and emits an edit where it differs and lies in a
 * requested range. indentAt replays only the indentation step for a single line.
 */
package cysara.lang.format

import com.intellij.psi.TokenType
import cysara.lang.VerilogLexer
import cysara.lang.VerilogTokens

/**
 * One formatting pass over a file's text.
 * Pure computation over the token stream: it returns edits rather than applying them.
 */
internal class Formatting(private val text: CharSequence, private val o: VerilogFormatOptions) {

    /**
     * lines is built from toks, so toks must be declared first; both are computed once, at
     * construction.
     */
    private val toks = lex()
    private val lines = splitLines()

    // --- token classification ---
    private val prevSig = IntArray(toks.size) { -1 }
    /**
     * Like prevSig (index of the previous non-comment token, -1 for none), these per-token flags
     * are filled only by analyze(); comment tokens are skipped there and keep their defaults.
     */
    private val unary = BooleanArray(toks.size)
    private val ternaryColon = BooleanArray(toks.size)
    private val inIndex = BooleanArray(toks.size)
    private val inBraces = BooleanArray(toks.size)
    private val closesHashParen = BooleanArray(toks.size)
    private val attribute = BooleanArray(toks.size)

    /** gaps[i] is the whitespace between tokens[i-1] and tokens[i] (index 0 = before the first token). */
    private val gaps = arrayOfNulls<String>(toks.size + 1)

    // --- lexing ---

    private fun lex(): List<Tok> {
        val lexer = VerilogLexer()
        lexer.start(text, 0, text.length, 0)
        val result = mutableListOf<Tok>()
        // Whitespace tokens are dropped here, and the whitespace is recovered later from the
        // offsets between neighbouring tokens, so each Tok keeps its start and end.
        while (lexer.tokenType != null) {
            if (lexer.tokenType != TokenType.WHITE_SPACE) {
                result.add(Tok(lexer.tokenType!!, lexer.tokenStart, lexer.tokenEnd,
                    text.subSequence(lexer.tokenStart, lexer.tokenEnd).toString()))
            }
            lexer.advance()
        }
        return result
    }

    /**
     * Gap i runs from the end of token i-1 to the start of token i, with gap 0 starting at offset
     * 0 and gap toks.size running to the end of the text, giving toks.size + 1 gaps; for "a  b"
     * gap 1 covers offsets 1 to 3.
     */
    private fun gapStart(i: Int) = if (i == 0) 0 else toks[i - 1].end
    private fun gapEnd(i: Int) = if (i == toks.size) text.length else toks[i].start
    private fun originalGap(i: Int) = text.subSequence(gapStart(i), gapEnd(i)).toString()
    private fun newlinesBefore(i: Int) = originalGap(i).count { it == '\n' }

    private fun splitLines(): List<Line> {
        val result = mutableListOf<Line>()
        var first = 0
        // A new line begins at each token whose gap contains a newline, and the sentinel i ==
        // toks.size closes the last line; tokens a, b then newline c give Line(0, 1) and Line(2,
        // 2). With no tokens the range 1..0 is empty and no lines are made.
        for (i in 1..toks.size) {
            if (i == toks.size || newlinesBefore(i) > 0) {
                if (toks.isNotEmpty()) result.add(Line(first, i - 1))
                first = i
            }
        }
        var continuesDefine = false
        for (line in result) {
            val head = toks[line.first]
            line.commentOnly = (line.first..line.last).all { toks[it].isComment() }
            // A line is multiline when any of its tokens, such as a block comment or string,
            // itself spans a newline.
            line.multiline = (line.first..line.last).any { '\n' in toks[it].text }
            line.directive = head.type == VerilogTokens.DIRECTIVE && head.text in VerilogFormatter.compilerDirectives
            // A `define body continues onto the next line after a trailing backslash.
            line.verbatim = continuesDefine || head.text == "`define"
            // A null indent means the line keeps its original indentation unless computeIndents
            // later assigns one.
            if (line.verbatim) line.indent = null
            // The verbatim run carries on to the next line only while each line's last visible
            // text ends in a backslash.
            continuesDefine = line.verbatim && toks[line.last].visibleText.endsWith("\\")
        }
        return result
    }

    /**
     * Only the text after the last newline in the leading gap counts; for the first line
     * lastIndexOf gives -1, so the whole gap is used.
     */
    private fun originalIndentColumns(line: Line): Int {
        val gap = originalGap(line.first)
        return columns(gap.substring(gap.lastIndexOf('\n') + 1))
    }

    /**
     * Each tab adds a full tabSize with no tab-stop rounding, so "  \t" with tabSize 4 counts as 6
     * columns.
     */
    private fun columns(s: String) = s.sumOf { if (it == '\t') o.tabSize else 1 }

    private fun startsWithMultilineComment(line: Line): Boolean {
        val head = toks[line.first]
        return head.type == VerilogTokens.BLOCK_COMMENT && '\n' in head.text
    }

    /**
     * Single-line comment-only lines are held in pendingComments and take the indentation of the
     * next line that resolves them, so a comment above a statement lines up with it.
     */
    private fun computeIndents(lines: List<Line>, machine: IndentMachine) {
        val pendingComments = mutableListOf<Line>()
        lines.forEachIndexed { index, line ->
            val head = toks[line.first]
            when {
                line.verbatim -> {
                    // Only the first line of a verbatim run may move to column zero; its
                    // continuation lines keep a null indent.
                    line.indent = if (index == 0 || !lines[index - 1].verbatim) {
                        if (o.directivesAtColumnZero) 0 else null
                    } else null
                    pendingComments.forEach { it.indent = line.indent ?: originalIndentColumns(line) }
                    pendingComments.clear()
                }
                // Multi-line comment-only lines skip this branch and are handled as code lines
                // below.
                line.commentOnly && !line.multiline -> pendingComments.add(line)
                line.directive -> {
                    // Directive lines are never fed to the machine, so they do not change the
                    // nesting seen by later lines.
                    line.indent = if (o.directivesAtColumnZero) 0 else machine.indentFor(null)
                    pendingComments.forEach { it.indent = line.indent }
                    pendingComments.clear()
                }
                else -> {
                    // A line opening with a multi-line block comment keeps its own indentation.
                    val indent = if (startsWithMultilineComment(line)) null else machine.indentFor(head)
                    line.indent = indent
                    pendingComments.forEach { it.indent = indent ?: machine.indentFor(null) }
                    pendingComments.clear()
                    // The machine is fed the indentation actually written, including the original
                    // columns when a line keeps its own.
                    val actual = indent ?: originalIndentColumns(line)
                    for (k in line.first..line.last) machine.feed(k, actual)
                    // endLine receives the line's first code token; comment-only lines reaching
                    // this branch never call it.
                    if (!line.commentOnly) {
                        val firstCode = (line.first..line.last).first { !toks[it].isComment() }
                        machine.endLine(toks[firstCode])
                    }
                }
            }
        }
        // Comments after the last code line take whatever indentation the machine reports once
        // every line has been fed.
        pendingComments.forEach { it.indent = machine.indentFor(null) }
    }

    /**
     * The whitespace prefix the line at [offset] should have if its indentation
     * were (re)computed, or null when the line starts inside a multi-line token.
     * It replays the file up to that line.
     */
    fun indentAt(offset: Int): String? {
        // lineStart is the start of the line containing offset, or 0 when no newline precedes it.
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        val lineEnd = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
        // A token that starts before lineStart and ends after it means the line begins inside that
        // token.
        if (toks.any { it.start < lineStart && it.end > lineStart }) return null  // inside a string or comment

        val machine = IndentMachine(toks, o)
        // A fresh machine replays only lines that start before the target line, so each call is
        // independent and costs a pass over the preceding file.
        computeIndents(lines.filter { toks[it.first].start < lineStart }, machine)
        // head is null on an empty line, which falls to indentFor(null) below.
        val head = toks.firstOrNull { it.start >= lineStart && it.start < lineEnd }

        val columns = when {
            head == null || head.isComment() -> machine.indentFor(null)
            head.type == VerilogTokens.DIRECTIVE && head.text in VerilogFormatter.compilerDirectives ->
                if (o.directivesAtColumnZero) 0 else machine.indentFor(head)
            else -> machine.indentFor(head)
        }
        return VerilogFormatter.indentString(columns, o)
    }

    // --- token-level analysis ---

    private fun analyze() {
        // last holds the index of the previous non-comment token, so comments never affect the
        // classification.
        var last = -1
        val brackets = mutableListOf<Int>()
        // Pending ternary `?` count per bracket level, so that a matching `:` is
        // recognized as the ternary's colon.
        val questions = mutableListOf(0)
        for (i in toks.indices) {
            val t = toks[i]
            if (t.isComment()) continue
            prevSig[i] = last

            // The innermost bracket is read before t is handled, so an opening bracket is
            // classified by its enclosing bracket and a closer by the bracket it closes.
            val innermost = brackets.lastOrNull()?.let { toks[it].type }
            inIndex[i] = innermost == VerilogTokens.LBRACKET
            inBraces[i] = innermost == VerilogTokens.LBRACE

            when {
                t.isOpenBracket() -> { brackets.add(i); questions.add(0) }
                t.isCloseBracket() -> {
                    val open = brackets.lastOrNull()
                    // A closer that does not match the innermost opener leaves the bracket stack
                    // unchanged.
                    if (open != null && closerOf(toks[open]) == t.text) {
                        brackets.removeAt(brackets.lastIndex)
                        // The size check keeps the top-level counter from ever being removed.
                        if (questions.size > 1) questions.removeAt(questions.lastIndex)
                        // Marks the `)` of a `#( ... )` parameter list, which spacing() uses to
                        // keep the space in `m #(8) u (`.
                        if (t.type == VerilogTokens.RPAREN && prevSig[open] >= 0
                            && toks[prevSig[open]].type == VerilogTokens.HASH
                        ) closesHashParen[i] = true
                    }
                }
                t.type == VerilogTokens.OPERATOR && t.text == "?" -> questions[questions.lastIndex]++
                t.type == VerilogTokens.COLON -> {
                    val top = questions.last()
                    // A colon with no pending `?` at this level, as in labels or ranges, is not a
                    // ternary colon.
                    if (top > 0) {
                        ternaryColon[i] = true
                        questions[questions.lastIndex] = top - 1
                    }
                }
                // A semicolon discards any `?` still pending at the current level.
                t.type == VerilogTokens.SEMICOLON -> questions[questions.lastIndex] = 0
                // `!` and `~` are always unary; the others are unary at the start or after a
                // non-operand, so in `a - b` the minus is binary while in `= -b` it is unary.
                t.type == VerilogTokens.OPERATOR && t.text in unaryCapable ->
                    unary[i] = t.text == "!" || t.text == "~" || last < 0 || !isOperand(toks[last])
            }
            last = i
        }

        // Marks (* ... *) attribute tokens, whose spacing is kept as written; `(*)` — a
        // wildcard sensitivity list — is not an attribute.
        var i = 0
        while (i + 1 < toks.size) {
            // An attribute needs `*` directly touching `(`, and `(*)` is excluded by checking the
            // token after the star.
            if (toks[i].type == VerilogTokens.LPAREN && toks[i + 1].text == "*"
                && toks[i + 1].start == toks[i].end && toks.getOrNull(i + 2)?.type != VerilogTokens.RPAREN
            ) {
                var j = i + 2
                // The scan stops at a `*` directly followed by `)`; with no such pair it runs to
                // the last token and the marking reaches the end of the file.
                while (j + 1 < toks.size && !(toks[j].text == "*" && toks[j + 1].type == VerilogTokens.RPAREN
                            && toks[j + 1].start == toks[j].end)) j++
                for (k in i..minOf(j + 1, toks.size - 1)) attribute[k] = true
                i = j + 2
            } else i++
        }
    }

    /**
     * Any opener other than a parenthesis or bracket is treated as a brace.
     */
    private fun closerOf(t: Tok) = when (t.type) {
        VerilogTokens.LPAREN -> ")"
        VerilogTokens.LBRACKET -> "]"
        else -> "}"
    }

    /**
     * Tokens that can end an operand; an operator right after one of these is binary rather than
     * unary.
     */
    private fun isOperand(t: Tok): Boolean =
        t.type == VerilogTokens.IDENTIFIER || t.type == VerilogTokens.SYSTEM_IDENTIFIER
            || t.type == VerilogTokens.NUMBER || t.type == VerilogTokens.STRING
            || t.type == VerilogTokens.DIRECTIVE || t.isCloseBracket()
            || t.kw("this", "super", "null")

    /**
     * Tokens that need a separating space whenever two of them are adjacent.
     */
    private fun isWord(t: Tok): Boolean =
        t.type == VerilogTokens.IDENTIFIER || t.type == VerilogTokens.SYSTEM_IDENTIFIER
            || t.type == VerilogTokens.NUMBER || t.type == VerilogTokens.STRING
            || t.type == VerilogTokens.DIRECTIVE || t.isKeyword()

    private fun isBinary(i: Int): Boolean {
        val t = toks[i]
        return when {
            t.type == VerilogTokens.EQ -> true
            t.type == VerilogTokens.COLON -> ternaryColon[i]
            // The apostrophe, increment, decrement and `##` tokens are never spaced as binary,
            // even when not unary.
            t.type == VerilogTokens.OPERATOR -> !unary[i] && t.text !in setOf("'", "++", "--", "##")
            else -> false
        }
    }

    /**
     * Returns the required gap text between tokens[i-1] and tokens[i], or null when only
     * whether any whitespace was typed there matters.
     */
    private fun spacing(i: Int): String? {
        // Rules are checked in order, and the first that applies decides the gap.
        val a = toks[i - 1]
        val b = toks[i]
        val original = originalGap(i)
        // (* ... *) attributes keep whatever spelling they were written with.
        if (attribute[i - 1] && attribute[i]) return original
        // The escaped-identifier terminator is a space in the grammar.
        if (a.text.startsWith("\\")) return " "

        if (b.type == VerilogTokens.LINE_COMMENT) {
            // A trailing comment keeps a separating space; alignment may widen it to a column.
            return " ".repeat(original.length.coerceIn(1, if (o.alignTrailingComments) 2 else Int.MAX_VALUE))
        }
        // Next to any comment the gap becomes exactly one space, or nothing when nothing was
        // typed.
        if (a.isComment() || b.isComment()) return if (original.isEmpty()) "" else " "
        if (b.type == VerilogTokens.COMMA || b.type == VerilogTokens.SEMICOLON) return ""
        if (a.type == VerilogTokens.COMMA || a.type == VerilogTokens.SEMICOLON) return " "

        // Brackets.
        if (a.isOpenBracket() || b.isCloseBracket()) return ""
        if (inIndex[i] && (a.type == VerilogTokens.OPERATOR || b.type == VerilogTokens.OPERATOR
                    || a.type == VerilogTokens.COLON || b.type == VerilogTokens.COLON)) return null

        // Member access, scope, and delay, event and cast operators attach tightly.
        if (a.type == VerilogTokens.SCOPE || b.type == VerilogTokens.SCOPE) return ""
        if (a.type == VerilogTokens.DOT) return ""
        // Whether a space precedes a dot depends only on whether one was typed.
        if (b.type == VerilogTokens.DOT) return null
        if (a.type == VerilogTokens.HASH || a.type == VerilogTokens.AT || a.text == "##") return ""
        if (a.text == "'" || b.text == "'") return ""

        // Parentheses attach to calls and casts but keep a space after control keywords and
        // ordinary operators.
        if (b.type == VerilogTokens.LPAREN) return when {
            a.kw("new", "type") -> ""
            a.isKeyword() -> " "                      // if (, case (, while (
            a.type == VerilogTokens.IDENTIFIER -> {
                val before = if (prevSig[i - 1] >= 0) toks[prevSig[i - 1]] else null
                // An identifier before `(` gets a space when it is an instance name, as in `m u
                // (`, `m #(8) u (` or `module m (`; otherwise it is a call such as `f(`.
                if (before?.type == VerilogTokens.IDENTIFIER || before?.let { closesHashParen[prevSig[i - 1]] } == true
                    || before?.kw("module", "macromodule", "interface", "program", "primitive") == true
                ) " " else ""
            }
            a.type == VerilogTokens.SYSTEM_IDENTIFIER || a.type == VerilogTokens.DIRECTIVE -> ""
            unary[i - 1] -> ""
            else -> " "
        }
        // Indexing and part selects attach tightly, while a packed range after a keyword, as in
        // `wire [7:0]`, keeps its space.
        if (b.type == VerilogTokens.LBRACKET) return when {
            a.type == VerilogTokens.IDENTIFIER || a.type == VerilogTokens.SYSTEM_IDENTIFIER
                || a.type == VerilogTokens.DIRECTIVE || a.isCloseBracket() || unary[i - 1] -> ""
            else -> " "
        }
        if (b.type == VerilogTokens.LBRACE) return when {
            a.type == VerilogTokens.NUMBER -> ""                   // {4{x}} replication
            a.type == VerilogTokens.IDENTIFIER && inBraces[i] -> "" // {N{x}} replication
            unary[i - 1] -> ""                                     // ~{a, b}
            else -> " "
        }

        if (unary[i - 1]) return ""
        // After `++` or `--` a space follows only when it was postfix, that is, when an operand
        // came before it; a prefix form attaches to the next token.
        if (a.text == "++" || a.text == "--") return if (prevSig[i - 1].let { it >= 0 && isOperand(toks[it]) }) " " else ""
        if (b.text == "++" || b.text == "--") return if (isOperand(a)) "" else " "

        // A binary operator gets one space on each side, whichever token of the pair it is.
        if (isBinary(i - 1) || isBinary(i)) return " "

        // A label colon after a block keyword keeps a space, as in `begin : name`; other colons
        // attach to the token before.
        if (b.type == VerilogTokens.COLON)
            return if (a.isKeyword() && a.text in blockLabelKeywords) " " else ""
        if (a.type == VerilogTokens.COLON) return " "

        if (b.type == VerilogTokens.HASH || b.type == VerilogTokens.AT) return " "
        if (a.isCloseBracket() && isWord(b)) return " "

        // `4'b1010 and friends are one number.
        if (a.type == VerilogTokens.NUMBER && b.type == VerilogTokens.NUMBER && b.text.startsWith("'")) return null
        if (isWord(a) && isWord(b)) return " "
        return null
    }

    private fun resolveSpacing(i: Int): String {
        val original = originalGap(i)
        // A null rule means one space when any whitespace was typed and none otherwise.
        var gap = spacing(i) ?: if (original.isEmpty()) "" else " "
        // Never let a rule merge two tokens that would lex as one (`a - -b` must not become `a--b`).
        if (gap.isEmpty() && original.isNotEmpty() && wouldMerge(toks[i - 1].text.last(), toks[i].text.first()))
            gap = " "
        return gap
    }

    /**
     * Only the two boundary characters are compared: two word characters or two symbol characters
     * could lex as one token.
     */
    private fun wouldMerge(a: Char, b: Char): Boolean {
        fun word(c: Char) = VerilogLexer.isIdentPart(c) || c == '\'' || c == '`' || c == '$'
        fun symbol(c: Char) = c in "+-*/%&|^~!<>=?:'#@."
        return (word(a) && word(b)) || (symbol(a) && symbol(b))
    }

    // --- alignment ---

    private fun gapLength(i: Int) = gaps[i]!!.length

    /** The width of a token as it will be written. */
    private fun tokenLength(i: Int) = toks[i].visibleText.length

    /**
     * The indentation used for column arithmetic, falling back to the original columns when the
     * line keeps its own.
     */
    private fun indentColumns(line: Line) = line.indent ?: originalIndentColumns(line)

    /** The column where the k-th token of [line] will start. */
    private fun startColumn(line: Line, k: Int): Int {
        // Widths are summed from the filled gaps, so this is valid only after edits() has set
        // every gap of the line; with indent 4, `wire` and a one-space gap, the next token starts
        // at column 9.
        var column = indentColumns(line)
        for (j in line.first until k) column += tokenLength(j) + gapLength(j + 1)
        return column
    }

    private fun endColumn(line: Line, k: Int) = startColumn(line, k) + tokenLength(k)

    /** Computes the edits for a whole-file or range reformat. */
    fun edits(ranges: List<FormatRange>?): List<FormatEdit> {
        if (toks.isEmpty()) return emptyList()

        // Order matters: indents are needed for the leading gaps, analyze() for resolveSpacing,
        // and inRange for align().
        computeIndents(lines, IndentMachine(toks, o))
        analyze()
        // A line is in range when the span from its leading gap to its last token's end overlaps a
        // requested range.
        for (line in lines) line.inRange = isInRange(ranges, gapStart(line.first), toks[line.last].end)

        for ((index, line) in lines.withIndex()) {
            // Allowing maxBlankLines + 1 newlines keeps at most maxBlankLines blank lines; with
            // maxBlankLines 1, five newlines become two. The first line gets none, so leading
            // blank lines are removed.
            val newlines = if (index == 0) 0 else minOf(newlinesBefore(line.first), o.maxBlankLines + 1)
            val original = originalGap(line.first)
            // When indentString returns null, the original indentation text after the last newline
            // is kept.
            val indentText = if (line.indent != null) VerilogFormatter.indentString(line.indent!!, o)
                ?: original.substring(original.lastIndexOf('\n') + 1)
            else original.substring(original.lastIndexOf('\n') + 1)
            gaps[line.first] = "\n".repeat(newlines) + indentText

            for (k in line.first + 1..line.last)
                // Verbatim and directive lines keep every inner gap exactly as typed.
                gaps[k] = if (line.verbatim || line.directive) originalGap(k) else resolveSpacing(k)
        }
        gaps[toks.size] = "\n"   // the file ends with exactly one newline

        align()

        val result = mutableListOf<FormatEdit>()
        for (i in 0..toks.size) {
            val start = gapStart(i)
            val end = gapEnd(i)
            // An edit is emitted only where the new gap differs from the text and the gap lies in
            // a requested range.
            if (gaps[i] != text.subSequence(start, end).toString() && isInRange(ranges, start, end))
                result.add(FormatEdit(start, end, gaps[i]!!))
            // Drop whatever a line comment carries beyond its visible text.
            val t = toks.getOrNull(i)
            // Characters of a line comment beyond its visible text are removed by a separate edit
            // at the end of the token.
            if (t?.type == VerilogTokens.LINE_COMMENT && t.visibleText.length < t.text.length
                && isInRange(ranges, t.start, t.end)
            ) result.add(FormatEdit(t.start + t.visibleText.length, t.end, ""))
        }
        return result
    }

    /**
     * Each entry of columns is the index of the token starting an aligned cell, or null when the
     * line has no such cell.
     */
    private class Row(val line: Line, val kind: Kind, val columns: List<Int?>)
    private enum class Kind { PORT_DECLARATION, DECLARATION, PARAMETER, ASSIGN, PROCEDURAL, CONNECTION }

    private fun align() {
        // Out-of-range, multi-line, verbatim, comment-only and kept-indent lines never take part
        // in alignment.
        val rows = lines.map { line ->
            if (!line.inRange || line.multiline || line.verbatim || line.commentOnly || line.indent == null) null
            else classify(line)
        }

        var start = 0
        while (start < lines.size) {
            val row = rows[start]
            var end = start + 1
            if (row != null) {
                while (end < lines.size) {
                    val next = rows[end]
                    // A block grows while the next line has the same kind and indentation and
                    // directly follows with one newline; an unclassified line ends it.
                    if (next?.kind != row.kind || lines[end].indent != row.line.indent) break
                    // Only directly adjacent lines of the same scope form a block.
                    if (newlinesBefore(lines[end].first) != 1) break
                    end++
                }
                val group = rows.subList(start, end).filterNotNull()
                if (group.size > 1) {
                    // Rows of one kind share the same column count. Columns are processed left to
                    // right and endColumn rereads the gaps, so later columns see padding added to
                    // earlier ones.
                    for (c in row.columns.indices) {
                        val cells = group.mapNotNull { r -> r.columns[c]?.let { r.line to it } }
                        alignColumn(cells, minGap(row.kind, c))
                    }
                }
            }
            start = end
        }

        if (o.alignTrailingComments) alignComments()
    }

    /**
     * Port connections use no minimum gap, so in the widest row the parenthesis may touch the port
     * name.
     */
    private fun minGap(kind: Kind, column: Int) = if (kind == Kind.CONNECTION) 0 else 1

    /** Pads each cell so its token starts at the same column, at least [minGap] past the widest preceding text. */
    private fun alignColumn(cells: List<Pair<Line, Int>>, minGap: Int) {
        if (cells.size < 2) return
        val (line, k) = cells.first()
        // The target is the largest end of the preceding token plus minGap; with indent 0, `wire`
        // ends at 4 and `logic` at 5, so names go to column 6 with gaps of two spaces and one
        // space.
        var target = endColumn(line, k - 1) + minGap
        for ((l, n) in cells.drop(1)) target = maxOf(target, endColumn(l, n - 1) + minGap)
        for ((l, n) in cells) gaps[n] = " ".repeat(target - endColumn(l, n - 1))
    }

    private fun alignComments() {
        val group = mutableListOf<Pair<Line, Int>>()
        fun flush() {
            if (group.size > 1) {
                val (line, n) = group.first()
                // The gap spacing() chose (one or two spaces) acts as the minimum, so the comment
                // group is aligned at least that far past the widest code.
                var target = endColumn(line, n - 1) + gapLength(n)
                for ((l, k) in group.drop(1)) target = maxOf(target, endColumn(l, k - 1) + gapLength(k))
                for ((l, n2) in group) gaps[n2] = " ".repeat(target - endColumn(l, n2 - 1))
            }
            group.clear()
        }
        for (line in lines) {
            val n = line.last
            // A trailing comment is a line comment ending a line whose previous token is code.
            val trailing = line.inRange && !line.multiline && !line.verbatim && line.last > line.first
                    && toks[n].type == VerilogTokens.LINE_COMMENT && !toks[n - 1].isComment()
            // A comment continues the group only on the very next line.
            if (!trailing || (group.isNotEmpty() && newlinesBefore(line.first) != 1)) flush()
            if (trailing) group.add(line to n)
        }
        flush()
    }

    // --- classification ---

    private fun classify(line: Line): Row? {
        val head = toks[line.first]
        // Comment-only lines never reach here, so a code token always exists.
        val lastCode = (line.last downTo line.first).first { !toks[it].isComment() }

        // A depth-zero comma before the last code token means several items share the line; it is not aligned.
        firstAtDepthZero(line) { it.type == VerilogTokens.COMMA }?.let { if (it < lastCode) return null }

        return when {
            // Branches are tried in order, so a line starting with a declaration keyword never
            // reaches the later checks.
            head.isKeyword() && head.text in declarationStarts && o.alignDeclarations -> declaration(line)
            head.isKeyword() && head.text in VerilogTokens.parameterKeywords && o.alignParameters ->
                firstAtDepthZero(line) { it.type == VerilogTokens.EQ }?.let { Row(line, Kind.PARAMETER, listOf(it)) }
            head.kw("assign") && o.alignAssignments ->
                firstAtDepthZero(line) { it.type == VerilogTokens.EQ }?.let { Row(line, Kind.ASSIGN, listOf(it)) }
            head.type == VerilogTokens.IDENTIFIER && o.alignAssignments -> {
                // Blocking and non-blocking assignments line up as statements.
                val k = lvalueEnd(line, line.first)
                if (k != null && k <= line.last && (toks.getOrNull(k)?.type == VerilogTokens.EQ ||
                                                    toks.getOrNull(k)?.text == "<=")
                ) Row(line, Kind.PROCEDURAL, listOf(k)) else null
            }
            // Matches a named connection `.name(` and aligns its opening parenthesis.
            head.type == VerilogTokens.DOT && o.alignPortConnections && line.first + 2 <= line.last
                    && toks[line.first + 1].type == VerilogTokens.IDENTIFIER
                    && toks[line.first + 2].type == VerilogTokens.LPAREN ->
                Row(line, Kind.CONNECTION, listOf(line.first + 2))
            else -> null
        }
    }

    /**
     * For `input logic [7:0] data = 0;` the cells are type at `logic`, range at `[`, name at
     * `data` and eq at `=`; the type cell is set only when a direction is present.
     */
    private fun declaration(line: Line): Row? {
        var k = line.first
        val hasDirection = toks[k].text in directions
        if (hasDirection) k++
        val type = k.takeIf { hasDirection && it <= line.last && toks[it].isKeyword() && toks[it].text in typeWords }

        // Skip the type keywords.
        while (k <= line.last && toks[k].isKeyword() && toks[k].text in typeWords) k++
        val range = k.takeIf { it <= line.last && toks[it].type == VerilogTokens.LBRACKET }
        k = skipIndices(line, k)
        // The name must be an identifier and must not be the head token.
        if (k > line.last || toks[k].type != VerilogTokens.IDENTIFIER || k == line.first) return null
        val name = k
        // Unpacked dimensions after the name are skipped before looking for `=`.
        k = skipIndices(line, k + 1)
        val eq = k.takeIf { it <= line.last && toks[it].type == VerilogTokens.EQ }
        return Row(line, if (hasDirection) Kind.PORT_DECLARATION else Kind.DECLARATION,
            listOf(type, range, name, eq))
    }

    private fun skipIndices(line: Line, from: Int): Int {
        var k = from
        while (k <= line.last && toks[k].type == VerilogTokens.LBRACKET) k = matching(line, k) + 1
        return k
    }

    /**
     * Returns the matching closer within the line, or the line's last token when none closes it,
     * so callers never scan past the line.
     */
    private fun matching(line: Line, open: Int): Int {
        var depth = 0
        for (k in open..line.last) {
            if (toks[k].isOpenBracket()) depth++
            if (toks[k].isCloseBracket() && --depth == 0) return k
        }
        return line.last
    }

    /**
     * Scanning starts after the head token; a bracket closed without being opened on the line
     * makes the depth negative, and nothing after it matches.
     */
    private fun firstAtDepthZero(line: Line, predicate: (Tok) -> Boolean): Int? {
        var depth = 0
        for (k in line.first + 1..line.last) {
            val t = toks[k]
            when {
                t.isOpenBracket() -> depth++
                t.isCloseBracket() -> depth--
                depth == 0 && predicate(t) -> return k
            }
        }
        return null
    }

    /**
     * Returns null when the line ends while still inside the lvalue.
     */
    private fun lvalueEnd(line: Line, from: Int): Int? {
        var k = from
        while (k <= line.last) {
            when (toks[k].type) {
                VerilogTokens.IDENTIFIER, VerilogTokens.DOT -> k++
                VerilogTokens.LBRACKET -> k = matching(line, k) + 1
                else -> return k
            }
        }
        return null
    }

    private fun isInRange(ranges: List<FormatRange>?, start: Int, end: Int): Boolean =
        ranges == null || ranges.any { !(start >= it.end && !(start == text.length && it.end == text.length) || end < it.start) }

    companion object {
        /**
         * Operators that analyze() may mark as unary, depending on the token before them.
         */
        val unaryCapable = setOf("+", "-", "&", "|", "^", "~&", "~|", "~^", "^~", "!", "~")

        /**
         * Keywords after which a colon is a block label and keeps a leading space.
         */
        val blockLabelKeywords = setOf("begin", "end", "fork", "join", "join_any", "join_none") +
            VerilogTokens.blockClosers

        val directions = setOf("input", "output", "inout")
        val declarationStarts = directions + setOf("wire", "reg", "logic", "bit", "integer", "tri")
        /**
         * Keywords skipped while looking for a declaration's range and name.
         */
        val typeWords = VerilogTokens.netTypes + VerilogTokens.variableTypes +
            setOf("signed", "unsigned", "var")
    }
}
