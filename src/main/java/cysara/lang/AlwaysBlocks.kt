/*
 * Finds assignment operators whose kind does not fit the `always` block around them, working on a
 * flat list of leaf tokens instead of a tree. problems walks the list, sorts each block keyword
 * into clocked, combinational or ignored, skips any event control, and asks statementEnd where the
 * block's body stops; scan then checks the tokens of that body. groupEnd, eventEnd, matching and
 * afterGroup are index helpers for brackets and nested keyword constructs, falling back to the
 * last index when a group never closes. No state is kept between calls.
 */
package cysara.lang

import com.intellij.psi.PsiElement

/**
 * The SystemVerilog synthesis rules for `always` blocks, applied to a leaf token stream:
 * blocking assignments in clocked blocks and non-blocking assignments in combinational ones.
 */
object AlwaysBlocks {

    /** A violation: the offending assignment operator and whether it is a blocking one. */
    class Problem(val token: PsiElement, val blocking: Boolean)

    private fun isKeyword(element: PsiElement, vararg names: String): Boolean = element.isKeyword(*names)

    /**
     * Results come out in token order; because the loop resumes after each checked body, tokens
     * inside a block are never classified again as block keywords, and an empty list gives an
     * empty result.
     */
    fun problems(leaves: List<PsiElement>): List<Problem> {
        val result = ArrayList<Problem>()
        var i = 0
        while (i < leaves.size) {
            val keyword = leaves[i]
            // Three states: true checks for blocking `=`, false checks for non-blocking `<=`, and
            // null means the token starts no block to check.
            val clocked: Boolean? = when {
                isKeyword(keyword, "always_ff") -> true
                isKeyword(keyword, "always_comb", "always_latch") -> false
                isKeyword(keyword, "always") -> {
                    // A plain `always` counts as clocked only when its event control names an edge.
                    val at = leaves.getOrNull(i + 1)
                    // A plain `always` without `@` is left unchecked; `always @(posedge clk)`
                    // gives true, while `always @(a or b)` and `always @*` give false because no
                    // edge keyword appears.
                    if (at?.node?.elementType != VerilogTokens.AT) null
                    else {
                        val event = if (leaves.getOrNull(i + 2)?.node?.elementType == VerilogTokens.LPAREN)
                            leaves.subList(i + 2, groupEnd(leaves, i + 2) + 1) else emptyList()
                        event.any { isKeyword(it, "posedge", "negedge") }
                    }
                }
                else -> null
            }
            // Tokens that start no checked block move the index by just one.
            if (clocked == null) { i++; continue }

            var at = i + 1
            // For `always_ff @(posedge clk) begin`, eventEnd returns the index of `)`, so the body
            // starts at `begin`.
            if (leaves.getOrNull(at)?.node?.elementType == VerilogTokens.AT) at = eventEnd(leaves, at) + 1
            // A block keyword with nothing after it has no body, so the walk stops.
            if (at >= leaves.size) break
            // end is inclusive and is passed straight to scan as its last index.
            val end = statementEnd(leaves, at)
            scan(leaves, at, end, clocked, result)
            i = end + 1
        }
        return result
    }

    /**
     * Walks one block's tokens, tracking where each statement begins: only its first operator
     * decides whether it blocks, and the right-hand side of an assignment is left alone.
     */
    private fun scan(leaves: List<PsiElement>, from: Int, to: Int, clocked: Boolean,
                     result: MutableList<Problem>) {
        // depth counts open brackets of all three kinds together; the body's first token always
        // starts a statement.
        var depth = 0
        var statementStart = true
        for (k in from..to) {
            val token = leaves[k]
            val type = token.node.elementType
            when {
                type == VerilogTokens.LPAREN || type == VerilogTokens.LBRACKET || type == VerilogTokens.LBRACE ->
                    depth++
                type == VerilogTokens.RPAREN || type == VerilogTokens.RBRACKET || type == VerilogTokens.RBRACE -> {
                    // A `)` that brings depth back to zero closes an `if (...)`, `for (...)` or
                    // event head, so in `if (a) x = 1;` the `=` is still the statement's first
                    // operator.
                    depth--
                    if (depth == 0 && type == VerilogTokens.RPAREN) statementStart = true
                }
                // Anything inside brackets is skipped, so the comparison in `if (a <= b)` or an
                // index expression is never reported.
                depth != 0 -> Unit
                // A colon reopens a statement so that the assignment after a case label is
                // checked.
                type == VerilogTokens.SEMICOLON || type == VerilogTokens.COLON ||
                        isKeyword(token, "begin", "end", "else", "fork", "join") -> statementStart = true
                // Clearing statementStart makes later operators in the same statement count as
                // right-hand side: in `x = a <= b;` only the `=` is looked at.
                statementStart && type == VerilogTokens.EQ -> {
                    statementStart = false
                    if (clocked) result.add(Problem(token, true))
                }
                // Only an operator token whose text is `<=` counts as non-blocking, and it is
                // reported only in combinational blocks.
                statementStart && type == VerilogTokens.OPERATOR && token.text == "<=" -> {
                    statementStart = false
                    if (!clocked) result.add(Problem(token, false))
                }
            }
        }
    }

    /**
     * Callers pass the index of an opening bracket; the returned index is where depth falls back
     * to zero, so `(a[1])` ends at its outer `)`.
     */
    private fun groupEnd(leaves: List<PsiElement>, open: Int): Int {
        var depth = 0
        for (k in open until leaves.size) {
            when (leaves[k].node.elementType) {
                VerilogTokens.LPAREN, VerilogTokens.LBRACKET, VerilogTokens.LBRACE -> depth++
                VerilogTokens.RPAREN, VerilogTokens.RBRACKET, VerilogTokens.RBRACE -> if (--depth == 0) return k
            }
        }
        // An unclosed group runs to the last token.
        return leaves.size - 1
    }

    /**
     * at is the index of `@`; the result is `@` itself when nothing follows, the matching `)` for
     * `@(...)`, or else the single token after `@`, as in `@*`.
     */
    private fun eventEnd(leaves: List<PsiElement>, at: Int): Int {
        val open = leaves.getOrNull(at + 1) ?: return at
        return if (open.node.elementType == VerilogTokens.LPAREN) groupEnd(leaves, at + 1) else at + 1
    }

    /**
     * Where the statement starting at [i] ends. The cases that nest and read as keywords are
     * followed structurally; anything else is read to its terminating `;`.
     */
    fun statementEnd(leaves: List<PsiElement>, i: Int): Int {
        // Starting past the end yields the last index.
        val t = leaves.getOrNull(i) ?: return leaves.size - 1
        return when {
            // All openers and closers in a set count as interchangeable, so a `fork` closed by
            // `join_none` ends correctly inside `begin ... end`.
            isKeyword(t, "begin", "fork") -> matching(leaves, i, setOf("begin", "fork"),
                setOf("end", "join", "join_any", "join_none"))
            isKeyword(t, "case", "casex", "casez", "randcase") -> matching(leaves, i,
                setOf("case", "casex", "casez", "randcase"), setOf("endcase"))
            // For `if (a) x = 1; else y = 2;`, then is the first `;`, the `else` follows it, and
            // the result is the second `;`; an `else if` recurses the same way.
            isKeyword(t, "if") -> {
                val then = statementEnd(leaves, afterGroup(leaves, i + 1))
                if (leaves.getOrNull(then + 1)?.let { isKeyword(it, "else") } == true)
                    statementEnd(leaves, then + 2) else then
            }
            isKeyword(t, "unique", "unique0", "priority") -> statementEnd(leaves, i + 1)
            isKeyword(t, "for", "while", "repeat", "foreach") ->
                statementEnd(leaves, afterGroup(leaves, i + 1))
            isKeyword(t, "forever") -> statementEnd(leaves, i + 1)
            t.node.elementType == VerilogTokens.AT -> statementEnd(leaves, eventEnd(leaves, i) + 1)
            // For `#(...)` the statement follows the group; for `#5 x = 1;` the single delay token
            // is skipped and the statement starts at `x`.
            t.node.elementType == VerilogTokens.HASH ->
                afterGroup(leaves, i + 1).let { if (it == i + 1) statementEnd(leaves, i + 2) else statementEnd(leaves, it) }
            else -> {
                // The first `;` at depth zero or below ends a simple statement, so stray closing
                // brackets do not hide it.
                var depth = 0
                for (k in i until leaves.size) {
                    when (leaves[k].node.elementType) {
                        VerilogTokens.LPAREN, VerilogTokens.LBRACKET, VerilogTokens.LBRACE -> depth++
                        VerilogTokens.RPAREN, VerilogTokens.RBRACKET, VerilogTokens.RBRACE -> depth--
                        VerilogTokens.SEMICOLON -> if (depth <= 0) return k
                    }
                    // Losing track is not an excuse to consume the rest of the file.
                    if (leaves[k].node.elementType in VerilogTokens.KEYWORDS &&
                        leaves[k].text in VerilogTokens.moduleEnd) return k - 1
                }
                leaves.size - 1
            }
        }
    }

    /**
     * Only keyword tokens are counted; the token at i is an opener, so depth reaches one at once
     * and the matching closer brings it back to zero.
     */
    private fun matching(leaves: List<PsiElement>, i: Int, open: Set<String>, close: Set<String>): Int {
        var depth = 0
        for (k in i until leaves.size) {
            val t = leaves[k]
            if (t.node.elementType !in VerilogTokens.KEYWORDS) continue
            when {
                t.text in open -> depth++
                t.text in close -> if (--depth == 0) return k
                // Never run into the next construct over a missing `end`.
                t.text in VerilogTokens.moduleEnd -> return k - 1
            }
        }
        return leaves.size - 1
    }

    /**
     * Returns the index just past a parenthesised group starting at k, or k unchanged when no `(`
     * is there.
     */
    private fun afterGroup(leaves: List<PsiElement>, k: Int): Int =
        if (leaves.getOrNull(k)?.node?.elementType == VerilogTokens.LPAREN) groupEnd(leaves, k) + 1 else k
}
