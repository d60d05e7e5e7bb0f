package cysara.lang.format

import cysara.lang.VerilogTokens

/**
 * Rule-based re-indentation over tokens. Frames are bracket groups `(...)` `[...]` `{...}` and
 * keyword blocks, kept on one stack; header, hang and if-level state track statement
 * continuation lines and `if`/`else` chains between frames.
 */
internal class IndentMachine(
    private val toks: List<Tok>,
    private val o: VerilogFormatOptions,
) {
    private val step = o.indentSize
    private val frames = ArrayList<Frame>()
    private var header = Header.NONE
    private var headerDepth = 0
    private var headerIsCase = false
    private var hang = 0
    private var stmtOpen = false
    private var frameHeader = false
    private var inLabel = false
    private var noBody = false   // extern/pure/import/export/typedef: a following task/function/class has no body
    private var blockLabel = 0   // 1: a `: name` label may follow; 2: its colon has been seen
    private var prevSig: Tok? = null
    private var ifLevels = ArrayList<Int>()
    private var afterStatement = false

    /**
     * A line that starts with a matching closer sits at its opener's base, so `end` or `)` lines
     * up with the line that opened it; this check comes first so a closing bracket is not indented
     * as bracket content.
     */
    fun indentFor(first: Tok?): Int {
        if (first != null) {
            val idx = closingFrame(first)
            if (idx != null) return frames[idx].base
        }
        val top = frames.lastOrNull()
        if (top?.kind == Frame.Kind.BRACKET) return top.content
        // An `else` lines up with the `if` it pairs with, whose hang level was recorded in
        // ifLevels; for example with content 4, step 2 and a recorded level 1, the `else` goes to
        // column 6.
        if (first?.kw("else") == true && ifLevels.isNotEmpty()) {
            return (top?.content ?: 0) + ifLevels.last() * step
        }
        // Continuation of a block header such as a task or module port list; a leading `(`, `#` or
        // `)` stays at the header's own column while other continuation lines get one step.
        if (top != null && frameHeader && stmtOpen) {
            return top.base + if (first?.type == VerilogTokens.LPAREN ||
                first?.type == VerilogTokens.HASH || first?.type == VerilogTokens.RPAREN
            ) 0 else step
        }
        var levels = hang
        // A `begin` or `fork` right after a control header stays at the header's level instead of
        // hanging one step under it.
        if (header == Header.AFTER && levels > 0 && first?.kw("begin", "fork") == true) levels--
        if (stmtOpen && !inLabel && header == Header.NONE) levels++
        return (top?.content ?: 0) + levels * step
    }

    // Index of the innermost open frame that `t` closes, or null if it closes none.
    private fun closingFrame(t: Tok): Int? {
        // Brackets match only bracket frames and keyword closers only keyword frames, so an
        // unbalanced `end` cannot pop a pending `(`; the innermost match wins.
        val i = if (t.isCloseBracket()) {
            frames.indexOfLast { it.kind == Frame.Kind.BRACKET && it.closer == t.text }
        } else if (t.isKeyword() && t.text in VerilogTokens.blockClosers) {
            frames.indexOfLast { it.kind != Frame.Kind.BRACKET && VerilogTokens.closesBlock(it.opener, t.text) }
        } else {
            -1
        }
        return if (i >= 0) i else null
    }

    private fun popTo(index: Int) {
        // Leaving a keyword block restores the if-levels that were live when it opened, so an
        // `else` after `end` can still find its `if`; bracket frames carry no saved levels.
        if (frames[index].kind != Frame.Kind.BRACKET) ifLevels = ArrayList(frames[index].savedIfLevels)
        while (frames.size > index) frames.removeAt(frames.size - 1)
    }

    fun endLine(firstOfLine: Tok) {
        // Each finished line inside a control body deepens the hang, so a body split over several
        // lines keeps indenting.
        if (header == Header.AFTER) hang++
        // A directive is standalone; unless we are inside a bracket group it ends the statement.
        if (firstOfLine.type == VerilogTokens.DIRECTIVE) {
            val frame = frames.lastOrNull()
            if (frame?.kind != Frame.Kind.BRACKET) {
                stmtOpen = false
                inLabel = false
            }
        }
    }

    /**
     * Comments never change state and never become prevSig, so opensBlock looks past them to the
     * previous real token.
     */
    fun feed(i: Int, lineIndent: Int) {
        val t = toks[i]
        if (t.isComment()) return
        try {
            advance(i, t, lineIndent)
        } finally {
            // prevSig is updated even when advance returns early, because every early return is
            // still a significant token.
            prevSig = t
        }
    }

    private fun advance(i: Int, t: Tok, lineIndent: Int) {
        // --- true bracket groups ---
        if (t.isOpenBracket()) {
            when {
                header == Header.EXPECT_PAREN && t.type == VerilogTokens.LPAREN -> {
                    header = Header.IN_PAREN; headerDepth = frames.size
                }
                header == Header.TIMING && t.type == VerilogTokens.LPAREN -> {
                    header = Header.IN_TIMING_PAREN; headerDepth = frames.size
                }
                frames.lastOrNull()?.kind != Frame.Kind.BRACKET -> startStatement(t)
            }
            val closer = when (t.type) {
                VerilogTokens.LPAREN -> ")"
                VerilogTokens.LBRACKET -> "]"
                else -> "}"
            }
            frames.add(Frame(t.text, closer, lineIndent, lineIndent + step, Frame.Kind.BRACKET))
            return
        }
        if (t.isCloseBracket()) {
            closingFrame(t)?.let { popTo(it) }
            // The bracket that closes a control header's parentheses ends the header: a case
            // expression starts case items, anything else expects the controlled body.
            if ((header == Header.IN_PAREN || header == Header.IN_TIMING_PAREN) &&
                frames.size <= headerDepth
            ) {
                if (headerIsCase) { header = Header.NONE; stmtOpen = false; headerIsCase = false }
                else header = Header.AFTER // body statement follows
            }
            return
        }

        // --- inside brackets: opaque, just indentation content ---
        if (frames.lastOrNull()?.kind == Frame.Kind.BRACKET) return

        // Skip a `: name` label after begin/fork or a block closer.
        if (blockLabel == 1 && t.type == VerilogTokens.COLON) { blockLabel = 2; return }
        if (blockLabel == 2 && t.type == VerilogTokens.IDENTIFIER) { blockLabel = 0; return }
        blockLabel = 0

        // After a completed statement `else` may follow (else-if chain);
        // anything else drops the pending if-level markers.
        if (afterStatement) {
            afterStatement = false
            if (!t.kw("else")) ifLevels.clear()
        }

        if (t.isKeyword()) {
            val op = t.text
            // Block opener: push a frame that saves the current if-levels.
            if (op in VerilogTokens.blockOpeners && opensBlock(i, t)) {
                val isCase = op in caseKeywords
                // Case items are indented one step only when indentCaseItems is set; otherwise
                // they sit at the `case` keyword's column.
                val content = lineIndent + if (isCase && !o.indentCaseItems) 0 else step
                frames.add(
                    Frame(
                        op, VerilogTokens.blockOpeners.getValue(op), lineIndent, content,
                        if (isCase) Frame.Kind.CASE else Frame.Kind.BLOCK, ifLevels,
                    ),
                )
                ifLevels = ArrayList()
                hang = 0; inLabel = false; noBody = false
                header = Header.NONE; frameHeader = false; stmtOpen = false
                when {
                    // `case`, `casex` and `casez` take a parenthesised expression before their
                    // items; `randcase` has none and goes straight to its body.
                    op in caseWithExpression -> { header = Header.EXPECT_PAREN; headerIsCase = true }
                    op in bodyOnlyBlocks -> blockLabel = if (op == "begin" || op == "fork") 1 else 0
                    else -> { stmtOpen = true; frameHeader = true }
                }
                return
            }
            // Block closer: outdent to its opener and reset statement state.
            if (op in VerilogTokens.blockClosers) {
                closingFrame(t)?.let { popTo(it) }
                afterStatement = true; hang = 0; header = Header.NONE; stmtOpen = false
                inLabel = false; frameHeader = false; noBody = false
                blockLabel = 1 // an `end : name` label may follow
                return
            }
            when (op) {
                "if" -> {
                    // A new `if` at the same or a shallower hang replaces deeper pending markers,
                    // so each hang level keeps at most one open `if`.
                    while (ifLevels.isNotEmpty() && ifLevels.last() >= hang) ifLevels.removeAt(ifLevels.size - 1)
                    ifLevels.add(hang)
                }
                "else" -> {
                    // The `else` resumes at the hang of its `if`; with no recorded `if` it falls
                    // back to level 0.
                    hang = if (ifLevels.isNotEmpty()) ifLevels.removeAt(ifLevels.size - 1) else 0
                    header = Header.AFTER; stmtOpen = false; inLabel = false; return
                }
            }
            if (op in parenHeaders) {
                header = Header.EXPECT_PAREN; headerIsCase = false; stmtOpen = false; inLabel = false; return
            }
            if (op in bareHeaders) { header = Header.AFTER; stmtOpen = false; inLabel = false; return }
        }

        // Statement grouping.
        if (t.type == VerilogTokens.SEMICOLON) {
            afterStatement = true; stmtOpen = false; hang = 0; header = Header.NONE
            inLabel = false; noBody = false; frameHeader = false
            return
        }
        // `@`, `#` or `##` opens a timing header only where a statement could begin, so a delay
        // inside an expression is left alone.
        if ((t.type == VerilogTokens.AT || t.type == VerilogTokens.HASH || t.text == "##") &&
            (header == Header.AFTER || (header == Header.NONE && !stmtOpen))
        ) {
            // A timing control after a control header, or at the start of a statement,
            // becomes a timing header; the statement it controls follows.
            header = Header.TIMING
            return
        }
        // The token after the timing control (an event name or delay value) completes the timing
        // header, and the controlled statement follows.
        if (header == Header.TIMING) { header = Header.AFTER; return }
        if (t.type == VerilogTokens.COLON && inLabel && frames.lastOrNull()?.kind == Frame.Kind.CASE) {
            // Case-item label colon; the item's body follows after the colon.
            inLabel = false; stmtOpen = false; header = Header.AFTER; return
        }
        startStatement(t)
    }

    private fun startStatement(t: Tok) {
        val bodyStart = header == Header.AFTER
        if (header == Header.AFTER || header == Header.EXPECT_PAREN || header == Header.TIMING) {
            header = Header.NONE
        }
        if (!stmtOpen) {
            stmtOpen = true
            // Inside a case frame a fresh statement is presumed to be an item label until its
            // colon, unless it begins a body right after a header.
            inLabel = if (bodyStart) false else frames.lastOrNull()?.kind == Frame.Kind.CASE
        }
        if (t.kw("extern", "pure", "import", "export", "typedef")) noBody = true
    }

    /** Whether keyword [t] really opens a block here (prototypes, references and assertion uses do not). */
    private fun opensBlock(i: Int, t: Tok): Boolean {
        val prev = prevSig?.text
        return when (t.text) {
            "task", "function", "class" -> !noBody
            "interface" -> prev != "virtual" && nextSig(i)?.text != "class"
            "clocking" -> {
                // `clocking name;` refers to an existing block and opens nothing.
                val name = nextSig(i)
                if (name?.type == VerilogTokens.IDENTIFIER &&
                    nextSig(toks.indexOf(name))?.type == VerilogTokens.SEMICOLON
                ) {
                    false
                } else {
                    true
                }
            }
            "fork" -> prev != "wait" && prev != "disable"
            "sequence", "property" ->
                prev == null || prev !in setOf("assert", "assume", "cover", "expect", "restrict")
            else -> true
        }
    }

    private fun nextSig(i: Int): Tok? {
        var j = i + 1
        // Comments are skipped, so the lookahead finds the next real token or null at end of
        // input.
        while (j < toks.size && toks[j].isComment()) j++
        return toks.getOrNull(j)
    }

    companion object {
        val caseKeywords = setOf("case", "casex", "casez", "randcase")
        val caseWithExpression = setOf("case", "casex", "casez")
        val bodyOnlyBlocks = setOf("begin", "fork", "generate", "specify", "table", "randcase")
        val parenHeaders = setOf("if", "for", "while", "repeat", "foreach")
        val bareHeaders = setOf("else", "always", "always_ff", "always_comb", "always_latch",
            "initial", "final", "forever", "do")
    }
}
