/*
 * Turns Verilog source into the editor's block tree in one recursive-descent pass over the lexer's
 * significant tokens. A Parser instance holds the token list, the comment list and a cursor index
 * that every construct method shares. Each construct method starts at the cursor, moves it past
 * what it takes and returns a Proto; when the shape doesn't fit, it resets the cursor and falls
 * back to rawStatement. items repeats a context's construct method, and finish turns the Protos
 * into Blocks, handing each block the comments no inner block has claimed. Bodies recurse through
 * body, list and statement, so inner finish calls run, and claim their comments, before the outer
 * ones.
 */
package cysara.blocks

import com.intellij.openapi.util.TextRange
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import cysara.lang.VerilogLexer
import cysara.lang.VerilogTokens

/**
 * Verilog text to the block model. The only producer of [Block], [Row], [Field], [Declaration],
 * [ListSlot], [SingleSlot], [ModuleHeader] and [Button].
 *
 * The parse never fails: whatever it doesn't model becomes a RAW block holding its source text, so
 * every token of the file sits in exactly one block and edits can splice around any of them.
 *
 * Conventions the editor relies on:
 * - a module's first row starts with its name field and carries the add-parameter [Button]; its
 *   parameter and ANSI port rows follow, then a last row whose slot is the body;
 * - an instance's first two fields are its type and its name;
 * - an assignment's first SIGNAL field is its target; procedural assignment rows begin with a
 *   `set.` label;
 * - `begin`/`end` bodies are [ListSlot]s between the inside of `begin` and the start of `end`; a
 *   single statement body is a [SingleSlot], a lone `;` an empty one;
 * - all offsets (ranges, anchors, declaration range anchors) are absolute in the parsed text.
 */
object BlockParser {

    /** One significant token: whitespace and comments are not tokens. */
    class Tok(val type: IElementType, val text: String, val start: Int, val end: Int) {
        /**
         * Computed on each access from start and end, which are absolute offsets into the lexed
         * text.
         */
        val range: TextRange get() = TextRange(start, end)
        override fun toString() = text
    }

    /** The whole file; the root slot spans the text, so an empty file takes inserts at its end. */
    fun parse(text: String): BlockFile {
        val p = Parser(text)
        // In FILE context with no extra closers, items stops only at the end of the tokens. finish
        // gets 0 and the text length as bounds, so comments before the first item or after the
        // last one can still attach to them.
        val blocks = p.finish(p.items(BlockContext.FILE, emptySet()), BlockContext.FILE, 0, text.length)
        return BlockFile(text, ListSlot(BlockContext.FILE, blocks, 0, text.length))
    }

    /** The blocks of a piece of source standing in [context], such as a palette template. */
    fun fragment(text: String, context: BlockContext): List<Block> {
        // Each call lexes its own text, so the returned ranges are offsets into this fragment.
        val p = Parser(text)
        return p.finish(p.items(context, emptySet()), context, 0, text.length)
    }

    /** Keywords that end a block body; a statement list stops at any of them. */
    private val CLOSERS = setOf(
        "end", "endcase", "join", "join_any", "join_none", "endfunction", "endtask", "endgenerate",
        "endspecify",
    ) + VerilogTokens.moduleEnd

    /** Keyword-delimited constructs a raw block takes whole. */
    private val RAW_OPENERS = VerilogTokens.blockOpeners - setOf("module", "macromodule")

    /** Types whose width is fixed by the type itself, so no range can be written. */
    private val FIXED = setOf(
        "integer", "int", "shortint", "longint", "byte", "time", "real", "realtime", "shortreal",
        "string", "genvar", "event", "chandle",
    )

    /**
     * A port entry that starts with one of these gives its own direction; any other first token
     * makes it inherit the direction before it.
     */
    private val PORT_DIRECTIONS = setOf("input", "output", "inout", "ref")

    /** The declaration label for a declaration keyword. */
    private fun declarationLabel(keyword: String) = when (keyword) {
        "input", "output", "inout", "parameter", "localparam", "genvar", "integer" -> "decl.$keyword"
        "reg", "logic", "bit" -> "decl.reg"
        "int" -> "decl.integer"
        in VerilogTokens.netTypes -> "decl.wire"
        else -> "decl.other"
    }

    /** A parsed block before its comments are known. */
    private class Proto(val kind: BlockKind, val range: TextRange, val rows: List<Row>)

    /**
     * Lexes the text once in init, then parses by moving the cursor i through toks; claimed only
     * grows, so comments are handed out at most once per instance.
     */
    private class Parser(val text: String) {
        /**
         * Only significant tokens, in text order; every index used by the helpers below refers to
         * this list.
         */
        val toks = ArrayList<Tok>()
        /**
         * Comments are kept apart from the tokens so parsing never sees them; finish matches them
         * to blocks by offset afterwards.
         */
        val comments = ArrayList<Tok>()
        /** Comments already attached to an inner block. */
        private val claimed = HashSet<Int>()
        /**
         * The cursor is the next token a construct method reads. Methods that reject their input
         * put it back to where they started before delegating to rawStatement.
         */
        private var i = 0

        init {
            val lexer = VerilogLexer()
            lexer.start(text, 0, text.length, 0)
            while (true) {
                // getTokenType returns null once the lexer has passed the end, which ends the
                // loop.
                val type = lexer.getTokenType() ?: break
                val t = Tok(type, text.substring(lexer.getTokenStart(), lexer.getTokenEnd()), lexer.getTokenStart(), lexer.getTokenEnd())
                when (type) {
                    // Whitespace is dropped; where line breaks matter, directive and finish read
                    // the gaps between tokens back from text.
                    TokenType.WHITE_SPACE -> {}
                    VerilogTokens.LINE_COMMENT, VerilogTokens.BLOCK_COMMENT -> comments.add(t)
                    else -> toks.add(t)
                }
                lexer.advance()
            }
        }

        // ---- token helpers ----

        private val n get() = toks.size
        private fun peek(k: Int = 0): Tok? = toks.getOrNull(i + k)
        /**
         * Matches only when the token's type is the very object VerilogTokens.keyword gives for
         * its text, so matching text alone is not enough; a null token never matches.
         */
        private fun Tok?.isKw(vararg names: String) =
            this != null && text in names && VerilogTokens.keyword(text) === type
        private fun Tok?.isKw(names: Set<String>) =
            this != null && text in names && VerilogTokens.keyword(text) === type
        private fun Tok?.isType(t: IElementType) = this != null && type === t
        private fun Tok?.isOp(op: String) = this != null && type === VerilogTokens.OPERATOR && text == op
        /**
         * Parens, brackets and braces are counted alike: the depth helpers below never check that
         * an opener and a closer are of the same kind.
         */
        private fun isOpen(t: Tok) = t.type === VerilogTokens.LPAREN || t.type === VerilogTokens.LBRACKET || t.type === VerilogTokens.LBRACE
        private fun isClose(t: Tok) = t.type === VerilogTokens.RPAREN || t.type === VerilogTokens.RBRACKET || t.type === VerilogTokens.RBRACE
        /** End offset of the last consumed token. */
        private fun lastEnd(): Int = toks.getOrNull(i - 1)?.end ?: 0
        /**
         * Range from the start of token a to the end of token b - 1, that is tokens [a, b); it
         * needs b > a.
         */
        private fun slice(a: Int, b: Int) = TextRange(toks[a].start, toks[b - 1].end)

        /** Index of the bracket closing the one at [k], or -1 when it never closes. */
        private fun matching(k: Int): Int {
            // toks[k] must be an opener: it takes depth to 1, and the first closer that brings
            // depth back to 0 is returned. For ( a [ 1 ] ) the depths run 1, 2, 1, 0, so the final
            // paren is the result.
            var depth = 0
            for (j in k until n) {
                if (isOpen(toks[j])) depth++
                else if (isClose(toks[j]) && --depth == 0) return j
            }
            return -1
        }

        /** Top-level comma-separated pieces of tokens [a, b), as index ranges. */
        private fun split(a: Int, b: Int, separator: (Tok) -> Boolean = { it.type === VerilogTokens.COMMA }): List<Pair<Int, Int>> {
            // Example: for a , f ( b , c ) , d the pieces are a, f ( b , c ) and d; the inner
            // comma sits at depth 1 and does not split.
            val out = mutableListOf<Pair<Int, Int>>()
            var depth = 0
            var s = a
            for (j in a until b) {
                val t = toks[j]
                when {
                    isOpen(t) -> depth++
                    isClose(t) -> depth--
                    depth == 0 && separator(t) -> { out += s to j; s = j + 1 }
                }
            }
            // The last piece is added when it is non-empty or when a separator was seen. A
            // trailing separator therefore yields an empty final piece, and an empty range yields
            // no pieces; callers filter out empty pieces where that matters.
            if (s < b || out.isNotEmpty()) out += s to b
            return out
        }

        /** First index in [a, b) at bracket depth 0 that [test] accepts, or -1. */
        private fun topLevel(a: Int, b: Int, test: (Tok) -> Boolean): Int {
            var depth = 0
            for (j in a until b) {
                val t = toks[j]
                // The test runs before the depth update, so an opening bracket at depth 0 can
                // itself be found, while tokens inside brackets cannot.
                if (depth == 0 && test(t)) return j
                if (isOpen(t)) depth++ else if (isClose(t)) depth--
            }
            return -1
        }

        /**
         * Index of the `;` ending the statement at [from], skipping brackets and nested keyword
         * blocks; a closer at depth 0 or the end of the text stops it (that index is returned).
         */
        private fun semicolon(from: Int): Int {
            var depth = 0
            // Stack of keyword blocks opened since from; a ; or a closer inside one of them
            // belongs to that block and does not end this statement.
            val open = ArrayList<String>()
            var j = from
            while (j < n) {
                val t = toks[j]
                when {
                    isOpen(t) -> depth++
                    isClose(t) -> depth--
                    open.isEmpty() && depth <= 0 && t.type === VerilogTokens.SEMICOLON -> return j
                    // Openers push their keyword; a block closer pops only when closesBlock pairs
                    // it with the innermost open keyword.
                    t.isKw(RAW_OPENERS.keys) -> open += t.text
                    open.isNotEmpty() && t.isKw(VerilogTokens.blockClosers) && VerilogTokens.closesBlock(open.last(), t.text) -> open.removeAt(open.size - 1)
                    // A closer at depth 0 ends the statement without being part of it. This does
                    // not apply at from itself, so a statement that starts on a closer still
                    // advances.
                    open.isEmpty() && depth <= 0 && j > from && t.isKw(CLOSERS) -> return j
                }
                j++
            }
            // No ; was found: n tells callers the statement runs to the end of the tokens.
            return n
        }

        // ---- lists and comments ----

        /** Items of [context] until one of [closers] (or, for statements, any closer). */
        fun items(context: BlockContext, closers: Set<String>): List<Proto> {
            val out = mutableListOf<Proto>()
            while (i < n) {
                val t = toks[i]
                // The caller's own closers end the list in any context and are left unconsumed for
                // the caller to take.
                if (t.isKw(closers)) break
                // Statement lists also stop at any closer, so a mismatched closer such as endcase
                // inside begin ... end ends the inner list and is left for an enclosing one.
                if (context == BlockContext.STATEMENT && t.isKw(CLOSERS)) break
                val before = i
                out += when (context) {
                    BlockContext.FILE -> fileItem()
                    BlockContext.MODULE_ITEM -> moduleItem()
                    BlockContext.STATEMENT -> statement()
                }
                if (i == before) i++ // never stall on a token nothing takes
            }
            return out
        }

        /**
         * Blocks for [protos] between [open] and [close], with their comments: those on the
         * lines just before a block lead it, those after it on its last line trail it. The
         * trailing comment, else the leading ones, become the block's note.
         */
        fun finish(protos: List<Proto>, context: BlockContext, open: Int, close: Int): List<Block> =
            protos.mapIndexed { k, p ->
                val before = if (k == 0) open else protos[k - 1].range.endOffset
                // before and after bound the gaps around proto k: the end of the previous proto
                // (or open) and the start of the next one (or close).
                val after = if (k + 1 < protos.size) protos[k + 1].range.startOffset else close
                val leading = comments.indices.filter { c ->
                    val t = comments[c]
                    // A leading comment lies in the gap before the block and must start a line,
                    // with a newline between the gap's start and the comment, unless the gap
                    // starts at offset 0. A comment on the previous block's last line was already
                    // taken as that block's trailing one.
                    c !in claimed && t.start >= before && t.end <= p.range.startOffset &&
                        (before == 0 || '\n' in text.substring(before, t.start))
                }
                val trailing = comments.indices.filter { c ->
                    val t = comments[c]
                    // A trailing comment starts on the block's last line, with no newline between
                    // the block's end and the comment, and ends before the next proto.
                    c !in claimed && t.start >= p.range.endOffset && t.end <= maxOf(after, p.range.endOffset) &&
                        '\n' !in text.substring(p.range.endOffset, t.start)
                }
                // Claiming stops an outer finish from attaching the same comments again. Inner
                // blocks are finished while parsing, so they claim first.
                claimed += leading
                claimed += trailing
                // Example: with // top on the line above and // why after the block on its last
                // line, the note is why. Leading comments form the note only when there is no
                // trailing one, and then they are joined with spaces.
                val note = (trailing.firstOrNull()?.let { listOf(it) } ?: leading)
                    .joinToString(" ") { commentText(comments[it].text) }.trim().ifEmpty { null }
                // Every claimed comment's range is stored with the block, although only one side
                // forms the note.
                Block(p.kind, context, p.range, p.rows, (leading + trailing).map { comments[it].range }, note)
            }

        private fun commentText(c: String): String =
            if (c.startsWith("//")) c.removePrefix("//").trim()
            else c.removePrefix("/*").removeSuffix("*/").lines()
                .joinToString(" ") { it.trim().removePrefix("*").trim() }.trim()

        // ---- fields ----

        private fun exprField(a: Int, b: Int): Field {
            // An empty range still gives a field. It is zero-width at the start of token a, or at
            // the end of the text when a is past the last token.
            if (a >= b) {
                val at = toks.getOrNull(a)?.start ?: text.length
                return Field(FieldKind.EXPR, TextRange(at, at), "")
            }
            val r = slice(a, b)
            // ExprParser reads the same token list over [a, b); the field keeps both the source
            // text and that parse.
            return Field(FieldKind.EXPR, r, r.substring(text), ExprParser(toks, a, b, text).parse())
        }

        private fun signalField(a: Int, b: Int): Field {
            // Callers pass a non-empty range, which slice needs.
            val r = slice(a, b)
            return Field(FieldKind.SIGNAL, r, r.substring(text))
        }

        /**
         * One row with a single TEXT field over the whole range, so unmodelled source is kept
         * verbatim.
         */
        private fun raw(range: TextRange) = Proto(BlockKind.RAW, range, listOf(Row(listOf(Field(FieldKind.TEXT, range, range.substring(text))))))

        // ---- file and module items ----

        private fun fileItem(): Proto {
            val t = toks[i]
            return when {
                // A module keyword with no name after it still ends up raw, because module resets
                // the cursor and calls rawStatement.
                t.isKw("module", "macromodule") -> module()
                t.type === VerilogTokens.DIRECTIVE -> directive()
                else -> rawStatement()
            }
        }

        private fun moduleItem(): Proto {
            val t = toks[i]
            return when {
                t.type === VerilogTokens.DIRECTIVE -> directive()
                t.isKw("assign") -> assign()
                t.isKw("always", "always_ff", "always_comb", "always_latch") -> always()
                t.isKw("initial") -> initial()
                // typedef is taken raw up to its ;, skipping brackets and nested keyword blocks.
                t.isKw("typedef") -> rawStatement()
                t.isKw(VerilogTokens.declarationStarts) -> declaration()
                // Statement-like items at module level are parsed as statements only to find their
                // extent, then flattened into one raw block.
                t.isKw("if", "for", "case", "casex", "casez", "begin") -> statement().let { raw(it.range) }
                // An identifier followed by another identifier or by # is read as an instance;
                // anything that fails the checks becomes raw text up to its ;.
                t.type === VerilogTokens.IDENTIFIER &&
                    (peek(1).isType(VerilogTokens.IDENTIFIER) || peek(1).isType(VerilogTokens.HASH)) -> instance()
                else -> rawStatement()
            }
        }

        /** A directive and the rest of its line. */
        private fun directive(): Proto {
            val start = toks[i]
            // The directive ends at the first token after a line break. The gap being checked
            // includes any comment text, so a block comment that spans lines also ends it.
            i++
            while (i < n && '\n' !in text.substring(toks[i - 1].end, toks[i].start)) i++
            return raw(TextRange(start.start, lastEnd()))
        }

        /** Anything unmodelled: a keyword block whole, else up to its `;`. */
        private fun rawStatement(): Proto {
            val start = i
            val t = toks[i]
            // A stray closer stands alone rather than swallowing what follows it.
            if (t.isKw(VerilogTokens.blockClosers)) return raw(toks[i++].range)
            // Keyword blocks nest by counting the same keyword. Each occurrence of t.text opens a
            // level, and each closer that closesBlock pairs with it closes one; the loop ends
            // after the closer that brings depth back to zero, or at the end of the tokens.
            if (t.isKw(RAW_OPENERS.keys)) {
                var depth = 0
                while (i < n) {
                    val u = toks[i++]
                    if (u.isKw(t.text)) depth++
                    else if (u.isKw(VerilogTokens.blockClosers) && VerilogTokens.closesBlock(t.text, u.text) && --depth == 0) break
                }
                // A : label after the closer belongs to the block.
                if (peek().isType(VerilogTokens.COLON) && peek(1).isType(VerilogTokens.IDENTIFIER)) i += 2
                return raw(slice(start, i))
            }
            val semi = semicolon(i)
            // A real ; is consumed. A closer that ended the statement is left for the enclosing
            // list, and maxOf makes sure at least one token is taken.
            i = if (semi < n && toks[semi].type === VerilogTokens.SEMICOLON) semi + 1 else maxOf(semi, start + 1)
            return raw(slice(start, i))
        }

        private fun module(): Proto {
            val start = i
            i++
            if (peek().isKw("automatic", "static")) i++
            val name = peek()?.takeIf { it.type === VerilogTokens.IDENTIFIER } ?: run { i = start; return rawStatement() }
            i++
            var paramsOpen: Int? = null
            var paramsClose: Int? = null
            // These three stay null without a parameter list, and lastParameterEnd also stays null
            // when the list is empty; paramsOpen and paramsClose are the offsets just inside #(
            // and ).
            var lastParameterEnd: Int? = null
            val paramRows = mutableListOf<Row>()
            // Package imports between the name and the lists are skipped one statement at a time;
            // minOf keeps the cursor at n when no ; is found.
            while (peek().isKw("import")) i = minOf(n, semicolon(i) + 1)
            if (peek().isType(VerilogTokens.HASH) && peek(1).isType(VerilogTokens.LPAREN)) {
                // rp > 0 rejects the -1 of an unclosed list. That list is then not modelled, and
                // the scan below skips to the header's ;.
                val rp = matching(i + 1)
                if (rp > 0) {
                    paramsOpen = toks[i + 1].end
                    paramsClose = toks[rp].start
                    // Empty entries, such as the one after a trailing comma, are dropped before
                    // rows are built.
                    val entries = split(i + 2, rp).filter { it.first < it.second }
                    paramRows += entryRows(entries, parameters = true)
                    lastParameterEnd = entries.lastOrNull()?.let { toks[it.second - 1].end }
                    i = rp + 1
                }
            }
            var portRows = emptyList<Row>()
            if (peek().isType(VerilogTokens.LPAREN)) {
                val rp = matching(i)
                if (rp > 0) {
                    portRows = entryRows(split(i + 1, rp).filter { it.first < it.second }, parameters = false)
                    i = rp + 1
                }
            }
            // Anything left before the header's ; or a module end is skipped; it stays inside the
            // module's range without a row of its own.
            while (i < n && toks[i].type !== VerilogTokens.SEMICOLON && !toks[i].isKw(VerilogTokens.moduleEnd)) i++
            val open = if (peek().isType(VerilogTokens.SEMICOLON)) toks[i++].end else lastEnd()
            // Body items stop only at a module-end keyword: in MODULE_ITEM context, statement
            // closers do not end the list.
            val protos = items(BlockContext.MODULE_ITEM, VerilogTokens.moduleEnd)
            // The body slot opens just after the header's ; (or after the last header token when
            // there is none) and closes at the start of the module end, or at the text end if the
            // module never closes.
            val close = peek()?.start ?: text.length
            if (peek().isKw(VerilogTokens.moduleEnd)) {
                i++
                if (peek().isType(VerilogTokens.COLON) && peek(1).isType(VerilogTokens.IDENTIFIER)) i += 2
            }
            // The body is finished before the module Proto exists, so its comments are claimed
            // before the file-level finish runs.
            val body = finish(protos, BlockContext.MODULE_ITEM, open, close)
            val header = ModuleHeader(name.end, paramsOpen, paramsClose, lastParameterEnd)
            // The button carries the header offsets collected above.
            val first = Row(listOf(Label("module"), Field(FieldKind.NAME, name.range, name.text), Button("add.parameter", header)))
            val rows = listOf(first) + paramRows + portRows +
                Row(emptyList(), ListSlot(BlockContext.MODULE_ITEM, body, open, close))
            // The range ends at the last consumed token: the module end and its label when
            // present, otherwise the last body item.
            return Proto(BlockKind.MODULE, TextRange(toks[start].start, lastEnd()), rows)
        }

        /**
         * Rows for an ANSI port list or a `#(...)` parameter list, one per name. An entry without
         * its own direction (or `parameter`) inherits the one before it; its width edit then has
         * to write that prefix ([Declaration.inheritsWith]). A port list whose first entry has no
         * direction is the old style, declared in the body: no rows.
         */
        private fun entryRows(entries: List<Pair<Int, Int>>, parameters: Boolean): List<Row> {
            val rows = mutableListOf<Row>()
            val starters = if (parameters) setOf("parameter", "localparam") else PORT_DIRECTIONS
            // Parameter lists start with parameter as the inherited keyword, so a bare first entry
            // is allowed there; a port list starts with none, so a first entry with no direction
            // makes entryRows return no rows.
            var keyword: String? = if (parameters) "parameter" else null
            var typeText = ""
            // typeText and typeWords carry the last written type forward to entries that give
            // neither a keyword nor a type.
            var typeWords = emptyList<String>()
            for ((a, b) in entries) {
                var k = a
                val own = toks[k].isKw(starters)
                if (own) keyword = toks[k++].text
                else if (keyword == null) return emptyList()
                // typeStart marks where this entry's own type tokens begin; if the name comes
                // right away, the entry wrote none.
                val typeStart = k
                var range: TextRange? = null
                val words = mutableListOf<String>()
                while (k < b) {
                    val t = toks[k]
                    if (t.type === VerilogTokens.LBRACKET) {
                        // An unclosed bracket, or one that closes outside the entry, stops the
                        // scan.
                        val c = matching(k).takeIf { it in k until b } ?: break
                        // Only the first bracket pair becomes the width range; any later pairs
                        // before the name are just skipped.
                        if (range == null) range = TextRange(t.start, toks[c].end)
                        k = c + 1
                    } else if (t.type === VerilogTokens.IDENTIFIER && !(k + 1 < b &&
                            (toks[k + 1].type === VerilogTokens.IDENTIFIER || toks[k + 1].type === VerilogTokens.DOT))) {
                        break // the name: an identifier that no other name follows
                    } else if (t.type === VerilogTokens.EQ) {
                        // An = before any name leaves a non-identifier at k, so the continue below
                        // skips the entry.
                        break
                    } else {
                        // Everything else before the name, including identifiers followed by
                        // another identifier or a dot, is a type word.
                        words += t.text; k++
                    }
                }
                // An entry with no recognizable name produces no row and does not change the
                // carried type.
                val name = toks.getOrNull(k)?.takeIf { k < b && it.type === VerilogTokens.IDENTIFIER } ?: continue
                val ownType = typeStart < k
                // Example: in input [7:0] a, b the entry a sets typeText to [7:0]. Entry b has
                // neither a keyword nor a type, so it keeps [7:0], gets the text [7:0] b and
                // inherits input.
                if (own || ownType) {
                    typeText = if (ownType) text.substring(toks[typeStart].start, toks[k - 1].end) else ""
                    typeWords = words
                }
                // Not null here: a parameter list starts with parameter, and a port list has
                // already returned unless a direction was seen.
                val kw = keyword!!
                // null for an entry that wrote its own keyword or type; otherwise the keyword plus
                // the carried type words, joined by spaces.
                val inherits = if (own || ownType) null else (listOf(kw) + typeWords).joinToString(" ")
                val label = declarationLabel(kw)
                // The text is the type followed by everything from the name to the entry's end,
                // initializer included. The anchor is the width range's start, or the name's start
                // without one. The last flag is set when the keyword or a type word is in FIXED.
                val declaration = Declaration(
                    label, kw, "$typeText ${text.substring(name.start, toks[b - 1].end)}".trim(),
                    range, range?.startOffset ?: name.start, inherits,
                    (typeWords + kw).any { it in FIXED },
                )
                val segments = mutableListOf<Segment>(Label(label), Field(FieldKind.NAME, name.range, name.text))
                // The = is searched at top level after the name, so an = inside brackets does not
                // count; the value field runs to the end of the entry.
                val eq = topLevel(k + 1, b) { it.type === VerilogTokens.EQ }
                if (eq >= 0) {
                    segments += Label(if (parameters) "decl.value" else "decl.init")
                    segments += exprField(eq + 1, b)
                }
                rows += Row(segments, declaration = declaration)
            }
            return rows
        }

        /** A declaration statement: one row, one name field (and initializer) per declared name. */
        private fun declaration(): Proto {
            val start = i
            val keyword = toks[i]
            // semicolon may return a closer or n; end caps the scans below either way.
            val semi = semicolon(i)
            val end = minOf(semi, n)
            var k = i + 1
            var range: TextRange? = null
            val words = mutableListOf<String>()
            // The same type scan as in entryRows, except that a dot does not keep an identifier in
            // the type and = does not stop it.
            while (k < end) {
                val t = toks[k]
                if (t.type === VerilogTokens.LBRACKET) {
                    val c = matching(k).takeIf { it in k until end } ?: break
                    if (range == null) range = TextRange(t.start, toks[c].end)
                    k = c + 1
                } else if (t.type === VerilogTokens.IDENTIFIER && !(k + 1 < end && toks[k + 1].type === VerilogTokens.IDENTIFIER)) {
                    break
                } else {
                    words += t.text; k++
                }
            }
            // The cursor passes a real ;; otherwise it stops at the closer or the end, having
            // taken at least one token.
            i = if (semi < n && toks[semi].type === VerilogTokens.SEMICOLON) semi + 1 else maxOf(end, start + 1)
            val label = declarationLabel(keyword.text)
            val parameter = label == "decl.parameter" || label == "decl.localparam"
            val segments = mutableListOf<Segment>(Label(label))
            var firstName: Tok? = null
            // Each top-level comma piece after the type declares one name, with an optional
            // initializer: reg [3:0] a = 1, b; gives the fields a, 1 and b, with decl.init before
            // 1.
            for ((a, b) in split(k, end)) {
                // A piece that does not begin with an identifier adds nothing.
                val name = toks.getOrNull(a)?.takeIf { a < b && it.type === VerilogTokens.IDENTIFIER } ?: continue
                if (firstName == null) firstName = name
                segments += Field(FieldKind.NAME, name.range, name.text)
                val eq = topLevel(a + 1, b) { it.type === VerilogTokens.EQ }
                if (eq >= 0) {
                    segments += Label(if (parameter) "decl.value" else "decl.init")
                    segments += exprField(eq + 1, b)
                }
            }
            // With no name at all, the statement is parsed again as raw text from its keyword.
            if (firstName == null) { i = start; return rawStatement() }
            // The text starts right after the keyword, so it keeps the whitespace before the type;
            // it is empty when nothing follows the keyword. inherits is null because a declaration
            // statement writes its own keyword.
            val declaration = Declaration(
                label, keyword.text, if (end > start + 1) text.substring(keyword.end, toks[end - 1].end) else "",
                range, range?.startOffset ?: firstName.start, null,
                (words + keyword.text).any { it in FIXED },
            )
            return Proto(BlockKind.DECLARATION, slice(start, i), listOf(Row(segments, declaration = declaration)))
        }

        /** `assign target = value, ...;`: one row per assignment. */
        private fun assign(): Proto {
            val start = i
            var k = i + 1
            // A parenthesized drive strength is skipped. If it never closes, matching gives -1 and
            // k becomes 0, which the check below turns into a raw block.
            if (toks.getOrNull(k).isType(VerilogTokens.LPAREN)) k = matching(k) + 1          // drive strength
            if (toks.getOrNull(k).isType(VerilogTokens.HASH)) {                              // delay
                // After #, the delay is either a parenthesized group or a single token.
                k++
                k = if (toks.getOrNull(k).isType(VerilogTokens.LPAREN)) matching(k) + 1 else k + 1
            }
            val semi = semicolon(i)
            // The statement is modelled only when something follows the prefix before a real ;;
            // otherwise it is raw.
            if (k <= 0 || k >= semi || semi >= n || toks[semi].type !== VerilogTokens.SEMICOLON) return rawStatement()
            val rows = mutableListOf<Row>()
            for ((a, b) in split(k, semi)) {
                val eq = topLevel(a, b) { it.type === VerilogTokens.EQ }
                // Each piece needs a top-level = after at least one target token. If any piece
                // fails, the whole statement becomes raw, since the cursor has not moved.
                if (eq <= a) return rawStatement()
                // Example: assign a = b, c = d; gives two rows, each with a SIGNAL target and an
                // EXPR value.
                rows += Row(listOf(Label("assign"), signalField(a, eq), Label("assign.to"), exprField(eq + 1, b)))
            }
            i = semi + 1
            return Proto(BlockKind.ASSIGN, slice(start, i), rows)
        }

        private fun always(): Proto {
            val start = i
            val keyword = toks[i++]
            val segments = mutableListOf<Segment>()
            var anchor = keyword.end
            // Without an event control, always_comb and always_latch are labelled any-change,
            // while plain always is labelled forever.
            val any = keyword.text == "always_comb" || keyword.text == "always_latch"
            if (peek().isType(VerilogTokens.AT)) {
                // The body is anchored just after the event control, or after the keyword when the
                // control could not be read.
                anchor = eventControl(segments) ?: anchor
                // An unreadable control, @* or @(*) leaves at most the any-change label, so the
                // row gets just that label. Any other result gets the always label in front of its
                // edges and signals.
                if (segments.isEmpty() || segments.singleOrNull() == Label("always.any")) {
                    segments.clear(); segments += Label("always.any")
                } else {
                    segments.add(0, Label("always"))
                }
            } else {
                segments += Label(if (any) "always.any" else "always.forever")
            }
            val (slot, end) = body(anchor)
            // The block spans from the keyword to the end of its body.
            return Proto(BlockKind.ALWAYS, TextRange(toks[start].start, end), listOf(Row(segments, slot)))
        }

        /**
         * `@(...)`, `@*` or `@name` at the cursor into edge and signal fields, returning the offset
         * just after it. `@(*)` gives the any-change label.
         */
        private fun eventControl(segments: MutableList<Segment>): Int? {
            i++ // @
            val t = peek() ?: return null
            when {
                t.isOp("*") -> { segments += Label("always.any"); i++; return t.end }
                // @name gives one signal field and has no parentheses.
                t.type === VerilogTokens.IDENTIFIER -> { segments += signalField(i, i + 1); i++; return t.end }
                t.type === VerilogTokens.LPAREN -> {
                    val rp = matching(i)
                    // For an unclosed (, this returns null with the cursor left on the
                    // parenthesis.
                    if (rp < 0) return null
                    val inner = i + 1
                    // @(*) counts only when * is the only token inside; anything else is split on
                    // commas and the or keyword.
                    if (rp == inner + 1 && toks[inner].isOp("*")) {
                        segments += Label("always.any")
                    } else {
                        split(inner, rp) { it.type === VerilogTokens.COMMA || it.isKw("or") }
                            .filter { it.first < it.second }
                            .forEachIndexed { e, (a, b) ->
                                if (e > 0) segments += Label("always.or")
                                // Example: @(posedge clk or negedge rst) gives edge posedge,
                                // signal clk, an or label, edge negedge and signal rst.
                                var s = a
                                if (toks[a].isKw("posedge", "negedge")) {
                                    segments += Field(FieldKind.EDGE, toks[a].range, toks[a].text)
                                    s++
                                }
                                // A piece that is only an edge keyword gives an edge field with no
                                // signal.
                                if (s < b) segments += signalField(s, b)
                            }
                    }
                    i = rp + 1
                    // The end of the closing parenthesis, where the caller anchors the body slot.
                    return toks[rp].end
                }
                else -> return null
            }
        }

        private fun initial(): Proto {
            val start = toks[i++]
            // The body is anchored right after the keyword; a closer or the end of the text right
            // after it leaves the slot empty and zero-width.
            val (slot, end) = body(start.end)
            return Proto(BlockKind.INITIAL, TextRange(start.start, end), listOf(Row(listOf(Label("initial")), slot)))
        }

        /** `Type [#(params)] name (connections);` */
        private fun instance(): Proto {
            val start = i
            val type = toks[i++]
            var paramRows = emptyList<Row>()
            if (peek().isType(VerilogTokens.HASH)) {
                // After #, a parenthesized list gives parameter rows; any other single token is
                // skipped without a row.
                i++
                if (peek().isType(VerilogTokens.LPAREN)) {
                    val rp = matching(i)
                    if (rp < 0) { i = start; return rawStatement() }
                    paramRows = connections(i, rp, "inst.param")
                    i = rp + 1
                } else i++
            }
            // The instance name must come next; otherwise the statement is raw from the type.
            val name = peek()?.takeIf { it.type === VerilogTokens.IDENTIFIER } ?: run { i = start; return rawStatement() }
            i++
            while (peek().isType(VerilogTokens.LBRACKET)) i = matching(i).let { if (it < 0) n else it + 1 }
            // Array dimensions after the name have been skipped. An unclosed one moves the cursor
            // to n, so this check fails and the statement is raw.
            if (!peek().isType(VerilogTokens.LPAREN)) { i = start; return rawStatement() }
            val rp = matching(i)
            // The port list must be closed and followed directly by ;, which is taken with it (rp
            // + 2).
            if (rp < 0 || !toks.getOrNull(rp + 1).isType(VerilogTokens.SEMICOLON)) { i = start; return rawStatement() }
            val ports = connections(i, rp, "inst.port")
            i = rp + 2
            // Parameter connection rows come after the type-and-name row and before the port rows.
            val first = Row(listOf(Field(FieldKind.NAME, type.range, type.text), Field(FieldKind.NAME, name.range, name.text)))
            return Proto(BlockKind.INSTANCE, slice(start, i), listOf(first) + paramRows + ports)
        }

        /** One row per connection between the parens at [lp] and [rp]. */
        private fun connections(lp: Int, rp: Int, key: String): List<Row> =
            split(lp + 1, rp).filter { it.first < it.second }.mapIndexed { index, (a, b) ->
                val t = toks[a]
                // Positional connections are numbered from 1 by their place among the non-empty
                // pieces. Their field spans the tokens between the separator before the piece and
                // the one after it.
                when {
                    // .* becomes a single wildcard row with no field.
                    t.type === VerilogTokens.DOT && toks.getOrNull(a + 1).isOp("*") -> Row(listOf(Label("inst.all")))
                    t.type === VerilogTokens.DOT && a + 1 < b -> {
                        // The token after the dot becomes the label's argument, whatever its type.
                        val port = toks[a + 1].text
                        val open = a + 2
                        // .port(expr) gives the label and a field for what lies between the
                        // parentheses; .port alone gives only the label.
                        if (open < b && toks[open].type === VerilogTokens.LPAREN) {
                            // If the parenthesis closes outside this piece, the piece's last token
                            // is used as the close instead.
                            val close = matching(open).takeIf { it in open until b } ?: (b - 1)
                            Row(listOf(Label(key, listOf(port)), connection(open, close)))
                        } else Row(listOf(Label(key, listOf(port))))
                    }
                    else -> Row(listOf(Label(key, listOf("${index + 1}")), connection(a - 1, b)))
                }
            }

        /** The expression between the tokens [open] and [close] (exclusive) as a field. */
        private fun connection(open: Int, close: Int): Field {
            val a = open + 1
            if (a >= close) {
                // An empty connection such as .p() gives a SIGNAL field with empty text over the
                // gap between the two tokens; it is zero-width at the opener's end when close is
                // past the last token.
                val at = toks[open].end
                return Field(FieldKind.SIGNAL, TextRange(at, toks.getOrNull(close)?.start ?: at), "")
            }
            val field = exprField(a, close)
            // An expression that parses to a plain Ref becomes a SIGNAL field without its parse;
            // other expressions keep the EXPR field.
            return if (field.expr is Ref) Field(FieldKind.SIGNAL, field.range, field.text) else field
        }

        // ---- statements ----

        private fun statement(): Proto {
            val t = toks[i]
            return when {
                t.type === VerilogTokens.DIRECTIVE -> directive()
                t.isKw("begin", "fork") -> {
                    val start = t.start
                    val (slot, end) = list()
                    // begin and fork both give BlockKind.SEQUENCE; only the label tells them
                    // apart.
                    Proto(BlockKind.SEQUENCE, TextRange(start, end), listOf(Row(listOf(Label(if (t.text == "fork") "fork" else "sequence")), slot)))
                }
                // unique, unique0 and priority are skipped, but t.start is passed on, so the
                // block's range starts at them.
                t.isKw("unique", "unique0", "priority") && peek(1).isKw("if", "case", "casex", "casez") -> {
                    i++
                    (if (toks[i].isKw("if")) ifStatement(t.start) else caseStatement(t.start))
                }
                t.isKw("if") -> ifStatement(t.start)
                t.isKw("case", "casex", "casez") -> caseStatement(t.start)
                t.isKw("repeat", "while", "for") -> loop()
                t.isKw("forever") -> {
                    // forever has no header; its body is anchored right after the keyword.
                    i++
                    val (slot, end) = body(t.end)
                    Proto(BlockKind.LOOP, TextRange(t.start, end), listOf(Row(listOf(Label("loop.forever")), slot)))
                }
                t.type === VerilogTokens.HASH -> delay()
                t.type === VerilogTokens.AT -> waitEvent()
                // wait without a ( goes to rawStatement.
                t.isKw("wait") && peek(1).isType(VerilogTokens.LPAREN) -> waitUntil()
                t.type === VerilogTokens.SYSTEM_IDENTIFIER -> call()
                // An identifier, or { for a concatenation target, starts an assignment, a task
                // call or raw text.
                t.type === VerilogTokens.IDENTIFIER || t.type === VerilogTokens.LBRACE -> assignmentOrCall()
                else -> rawStatement()
            }
        }

        /** `begin ... end` (or `fork ... join`) at the cursor: its list slot and end offset. */
        private fun list(): Pair<ListSlot, Int> {
            val opener = toks[i++]
            var open = opener.end
            // A : label after the opener moves the slot's open offset to just past the label.
            if (peek().isType(VerilogTokens.COLON) && peek(1).isType(VerilogTokens.IDENTIFIER)) { open = toks[i + 1].end; i += 2 }
            val closers = if (opener.text == "fork") setOf("join", "join_any", "join_none") else setOf("end")
            val protos = items(BlockContext.STATEMENT, closers)
            // close is the closer's start, or the text end when the list never closes; the closer
            // and any : label after it are consumed.
            val close = peek()?.start ?: text.length
            if (peek().isKw(closers)) {
                i++
                if (peek().isType(VerilogTokens.COLON) && peek(1).isType(VerilogTokens.IDENTIFIER)) i += 2
            }
            // end covers the closer and its label when they are present.
            val end = maxOf(lastEnd(), open)
            return ListSlot(BlockContext.STATEMENT, finish(protos, BlockContext.STATEMENT, open, close), open, close) to end
        }

        /** The statement body after [anchor]: a list slot for `begin`, else a single slot. */
        private fun body(anchor: Int): Pair<Slot, Int> {
            val t = peek()
            return when {
                // With no body before a closer, an else or the end, the slot is empty and
                // zero-width at the anchor. Nothing is consumed, so the enclosing construct still
                // sees that token.
                t == null || t.isKw(CLOSERS) || t.isKw("else") -> SingleSlot(emptyList(), TextRange(anchor, anchor), anchor) to anchor
                // Only begin gives a list slot; a fork body is a single statement holding a
                // SEQUENCE block.
                t.isKw("begin") -> list()
                // A lone ; is consumed and becomes an empty single slot whose range is the
                // semicolon.
                t.type === VerilogTokens.SEMICOLON -> { i++; SingleSlot(emptyList(), t.range, anchor) to t.end }
                else -> {
                    val p = statement()
                    // The statement is finished on its own, between the anchor and the next
                    // token's start, so comments between the header and the statement, or after it
                    // on its line, attach to it.
                    val blocks = finish(listOf(p), BlockContext.STATEMENT, anchor, peek()?.start ?: text.length)
                    SingleSlot(blocks, p.range, anchor) to p.range.endOffset
                }
            }
        }

        private fun ifStatement(start: Int): Proto {
            val from = i
            i++
            if (!peek().isType(VerilogTokens.LPAREN)) { i = from; return rawStatement() }
            val rp = matching(i)
            if (rp < 0) { i = from; return rawStatement() }
            val condition = exprField(i + 1, rp)
            i = rp + 1
            // The then-body is anchored right after the closing parenthesis.
            val (then, thenEnd) = body(toks[rp].end)
            val rows = mutableListOf(Row(listOf(Label("if"), condition), then))
            var end = thenEnd
            // The then-body is parsed first, so a nested if inside it takes the next else; each
            // else binds to the nearest if.
            if (peek().isKw("else")) {
                val e = toks[i++]
                val (otherwise, elseEnd) = body(e.end)
                rows += Row(listOf(Label("else")), otherwise)
                end = maxOf(elseEnd, e.end)
            }
            return Proto(BlockKind.IF, TextRange(start, end), rows)
        }

        private fun caseStatement(start: Int): Proto {
            val from = i
            i++
            if (!peek().isType(VerilogTokens.LPAREN)) { i = from; return rawStatement() }
            val rp = matching(i)
            if (rp < 0) { i = from; return rawStatement() }
            // The first row holds only the case label and the selector; each item adds one row.
            val rows = mutableListOf(Row(listOf(Label("case"), exprField(i + 1, rp))))
            i = rp + 1
            // Items are read until any closer. endcase is consumed after the loop, and any other
            // closer is left for the enclosing list.
            while (i < n && !toks[i].isKw(CLOSERS)) {
                val t = toks[i]
                if (t.isKw("default")) {
                    i++
                    var anchor = t.end
                    // default may come with or without a colon; when there is one, its body is
                    // anchored after it.
                    if (peek().isType(VerilogTokens.COLON)) anchor = toks[i++].end
                    rows += Row(listOf(Label("case.default")), body(anchor).first)
                } else {
                    // The item's labels end at the first top-level :, so a colon inside x[3:0]
                    // does not count. If a closer or ; comes first, the whole case becomes raw
                    // from its case keyword.
                    val colon = topLevel(i, n) { it.type === VerilogTokens.COLON || it.isKw(CLOSERS) || it.type === VerilogTokens.SEMICOLON }
                    if (colon < 0 || toks[colon].type !== VerilogTokens.COLON) { i = from; return rawStatement() }
                    val labels = exprField(i, colon)
                    i = colon + 1
                    // Example: 2'b01, 2'b10: y = 1; gives one row whose EXPR field covers both
                    // labels and whose single slot holds the assignment.
                    rows += Row(listOf(labels), body(toks[colon].end).first)
                }
            }
            if (peek().isKw("endcase")) i++
            return Proto(BlockKind.CASE, TextRange(start, lastEnd()), rows)
        }

        private fun loop(): Proto {
            val from = i
            val t = toks[i++]
            if (!peek().isType(VerilogTokens.LPAREN)) { i = from; return rawStatement() }
            val rp = matching(i)
            if (rp < 0) { i = from; return rawStatement() }
            // A for header (init; condition; step) is kept as one TEXT field because it holds
            // semicolons; repeat and while headers are parsed as EXPR fields.
            val header: Field = if (t.text == "for") {
                // An empty () header gives a TEXT field over the gap between the parentheses.
                if (rp > i + 1) slice(i + 1, rp).let { Field(FieldKind.TEXT, it, it.substring(text)) }
                else Field(FieldKind.TEXT, TextRange(toks[i].end, toks[rp].start), "")
            } else exprField(i + 1, rp)
            i = rp + 1
            val (slot, end) = body(toks[rp].end)
            // The label key is loop. plus the keyword: loop.for, loop.while or loop.repeat.
            return Proto(BlockKind.LOOP, TextRange(t.start, end), listOf(Row(listOf(Label("loop.${t.text}"), header), slot)))
        }

        /** `#value;` or `#value statement`. */
        private fun delay(): Proto {
            val hash = toks[i++]
            val value: Field
            if (peek().isType(VerilogTokens.LPAREN)) {
                val rp = matching(i)
                // An unclosed ( steps back to # and makes the statement raw.
                if (rp < 0) { i--; return rawStatement() }
                value = exprField(i + 1, rp)
                i = rp + 1
            } else if (peek() != null) {
                // Without parentheses the value is the single next token, such as 10 in #10 a =
                // b;.
                value = exprField(i, i + 1)
                i++
            } else return raw(hash.range)
            val segments = listOf(Label("delay"), value)
            // #10; stands alone with no slot; otherwise the next statement becomes the body,
            // anchored after the value.
            if (peek().isType(VerilogTokens.SEMICOLON)) {
                i++
                return Proto(BlockKind.DELAY, TextRange(hash.start, lastEnd()), listOf(Row(segments)))
            }
            val (slot, end) = body(lastEnd())
            return Proto(BlockKind.DELAY, TextRange(hash.start, end), listOf(Row(segments, slot)))
        }

        /** `@(events);` or `@(events) statement`. */
        private fun waitEvent(): Proto {
            val start = i
            val at = toks[i]
            val segments = mutableListOf<Segment>(Label("wait.event"))
            // If the event control can't be read, the cursor goes back to @ and the statement is
            // raw.
            val anchor = eventControl(segments) ?: run { i = start; return rawStatement() }
            // Same shape as delay: a ; ends it with no slot; otherwise the next statement is the
            // body.
            if (peek().isType(VerilogTokens.SEMICOLON)) {
                i++
                return Proto(BlockKind.WAIT_EVENT, TextRange(at.start, lastEnd()), listOf(Row(segments)))
            }
            val (slot, end) = body(anchor)
            return Proto(BlockKind.WAIT_EVENT, TextRange(at.start, end), listOf(Row(segments, slot)))
        }

        /** `wait (condition);` or `wait (condition) statement`. */
        private fun waitUntil(): Proto {
            val t = toks[i++]
            // statement sends wait here only when ( follows, so the cursor is on that parenthesis.
            val rp = matching(i)
            // i-- steps back to the wait keyword before raw parsing.
            if (rp < 0) { i--; return rawStatement() }
            val segments = listOf(Label("wait.until"), exprField(i + 1, rp))
            i = rp + 1
            if (peek().isType(VerilogTokens.SEMICOLON)) {
                i++
                return Proto(BlockKind.WAIT_EVENT, TextRange(t.start, lastEnd()), listOf(Row(segments)))
            }
            // Shares BlockKind.WAIT_EVENT with the event wait; the wait.until label tells them
            // apart.
            val (slot, end) = body(toks[rp].end)
            return Proto(BlockKind.WAIT_EVENT, TextRange(t.start, end), listOf(Row(segments, slot)))
        }

        /** `$task(args);` or `task(args);`: the name, then one field per argument. */
        private fun call(): Proto {
            val start = i
            val name = toks[i++]
            val segments = mutableListOf<Segment>(Label("call"), Field(FieldKind.NAME, name.range, name.text))
            if (peek().isType(VerilogTokens.LPAREN)) {
                val rp = matching(i)
                if (rp < 0) { i = start; return rawStatement() }
                // Each non-empty top-level argument becomes an EXPR field: $display(fmt, a) gives
                // two, and an empty piece adds none.
                for ((a, b) in split(i + 1, rp)) if (a < b) segments += exprField(a, b)
                i = rp + 1
            }
            // A call must end with ; right after its name or argument list; otherwise it is raw
            // from the name.
            if (!peek().isType(VerilogTokens.SEMICOLON)) { i = start; return rawStatement() }
            i++
            return Proto(BlockKind.CALL, slice(start, i), listOf(Row(segments)))
        }

        /** `target = value;` / `target <= value;`, a task call, or raw text. */
        private fun assignmentOrCall(): Proto {
            val start = i
            val semi = semicolon(i)
            // Only a statement that ends in a real ; can be an assignment or a call.
            if (semi >= n || toks[semi].type !== VerilogTokens.SEMICOLON) return rawStatement()
            // The first top-level = or <= decides the kind: in a = b <= c; it is the =, so the
            // statement is blocking with the value b <= c.
            val op = topLevel(i, semi) { it.type === VerilogTokens.EQ || it.isOp("<=") }
            // op > i requires at least one target token before the operator.
            if (op > i) {
                val blocking = toks[op].type === VerilogTokens.EQ
                val row = Row(listOf(
                    Label(if (blocking) "set.blocking" else "set.nonblocking"), signalField(i, op),
                    Label("set.to"), exprField(op + 1, semi),
                ))
                i = semi + 1
                return Proto(if (blocking) BlockKind.BLOCKING else BlockKind.NONBLOCKING, slice(start, i), listOf(row))
            }
            val t = toks[i]
            // A call is a name followed directly by ;, or by one parenthesized group that ends
            // right before the ;.
            if (t.type === VerilogTokens.IDENTIFIER &&
                (semi == i + 1 || toks[i + 1].type === VerilogTokens.LPAREN && matching(i + 1) == semi - 1)) return call()
            // Anything else, such as a call through a dotted name, is kept raw.
            return rawStatement()
        }
    }
}
