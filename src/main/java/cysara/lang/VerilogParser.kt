/*
 * Builds a shallow PSI tree from the token stream. The top-level loop passes each module keyword
 * to module() and sends every other token to token(), which turns bare identifiers into REFERENCE
 * leaves. module() parses the header's parameter and port lists with declarationList(), then sends
 * each body item through item() to declaration(), subroutine(), instance() or token(). All helpers
 * share one PsiBuilder, and each loop must advance it or exit. Most scanning loops also stop,
 * without consuming, at a module-end keyword, so a broken construct cannot swallow the next
 * module.
 */
package cysara.lang

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType
import cysara.lang.VerilogTokens.KEYWORDS
import cysara.lang.VerilogTokens.declarationStarts
import cysara.lang.VerilogTokens.moduleEnd
import cysara.lang.VerilogTokens.moduleKeywords
import cysara.lang.VerilogTokens.netTypes
import cysara.lang.VerilogTokens.parameterKeywords
import cysara.lang.VerilogTokens.portDirections
import cysara.lang.VerilogTokens.subroutineKeywords

/**
 * Recognizes enough SystemVerilog structure for lightweight IDE features:
 * modules, declarations, instances and references.
 *
 * It works on tokens only and does no semantic resolution.
 */
class VerilogParser : PsiParser {
    /**
     * The file marker opens before any child and closes after end of input, so every module and
     * stray reference nests under root; treeBuilt needs every marker to be closed.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val file = builder.mark()
        val p = Parser(builder)
        while (!builder.eof()) {
            if (p.keyword() in moduleKeywords) p.module() else p.token()
        }
        file.done(root)
        return builder.treeBuilt
    }

    private class Parser(private val builder: PsiBuilder) {
        /**
         * Returns the keyword's text, or null for identifiers and punctuation; comparisons such as
         * == "automatic" go through this string.
         */
        fun keyword(type: IElementType? = builder.tokenType) = type?.takeIf { it in KEYWORDS }?.toString()
        private fun at(type: IElementType) = builder.tokenType == type
        /**
         * lookAhead(1) is the token after the current one; PsiBuilder skips whitespace and comment
         * tokens, so neither can break these patterns.
         */
        private fun lookAhead(n: Int) = builder.lookAhead(n)

        // --- module(...) ---------------------------------------------------

        fun module() {
            // The MODULE node runs from the keyword through the end keyword and optional label, or
            // up to the next module keyword when no end keyword appears.
            val m = builder.mark()
            builder.advanceLexer() // 'module'
            if (keyword() == "automatic" || keyword() == "static") builder.advanceLexer()
            if (at(VerilogTokens.IDENTIFIER)) builder.advanceLexer() // name
            // header up to ';': parameter list '#(' and port list '('
            while (!builder.eof() && !at(VerilogTokens.SEMICOLON) && keyword() !in moduleEnd) {
                // '#' is consumed here so declarationList() finds '(' as its opener; typed = true
                // declares every name, so #(WIDTH = 8) declares WIDTH because '=' is in
                // listFollowers.
                if (at(VerilogTokens.HASH) && lookAhead(1) === VerilogTokens.LPAREN) {
                    builder.advanceLexer()
                    declarationList(DeclarationKind.PARAMETER, typed = true)
                } else if (at(VerilogTokens.LPAREN)) {
                    // With typed = false, (a, b) yields two references (non-ANSI ports), while
                    // (input a, b) declares both names once the direction appears.
                    declarationList(DeclarationKind.PORT, typed = false)
                } else {
                    token()
                }
            }
            if (at(VerilogTokens.SEMICOLON)) builder.advanceLexer()
            while (!builder.eof()) {
                val kw = keyword()
                // An end keyword with an optional label, as in endmodule : top, closes the module;
                // the label is consumed without a node.
                if (kw in moduleEnd) {
                    builder.advanceLexer()
                    if (at(VerilogTokens.COLON)) {
                        builder.advanceLexer()
                        if (at(VerilogTokens.IDENTIFIER)) builder.advanceLexer()
                    }
                    break
                }
                // A new module keyword closes this module unconsumed, and the outer parse loop
                // starts the next one.
                if (kw in moduleKeywords) break
                item()
            }
            m.done(VerilogElements.MODULE)
        }

        /**
         * Order matters: keywords first, then the instance shape, then the named-type variable
         * shape. So fifo u0 (...) becomes an instance, while state_t s; gives a REFERENCE for
         * state_t and a VARIABLE for s.
         */
        private fun item() {
            val kw = keyword()
            when {
                kw != null && kw in declarationStarts -> declaration(kindFor(kw))
                kw != null && kw in subroutineKeywords -> subroutine()
                at(VerilogTokens.IDENTIFIER) && (
                        // module instantiation: `Type #(...)`, `Type name (...)` or `Type name [...]`
                        lookAhead(1) === VerilogTokens.HASH ||
                        lookAhead(1) === VerilogTokens.IDENTIFIER &&
                            (lookAhead(2) === VerilogTokens.LPAREN || lookAhead(2) === VerilogTokens.LBRACKET)
                ) -> instance()
                // variable declaration with a named type: `Type name;`, `Type name,` or `Type name =`
                at(VerilogTokens.IDENTIFIER) && lookAhead(1) === VerilogTokens.IDENTIFIER &&
                        (lookAhead(2) === VerilogTokens.SEMICOLON || lookAhead(2) === VerilogTokens.COMMA ||
                                lookAhead(2) === VerilogTokens.EQ) -> {
                    // The type name becomes a plain reference; declaration() then sees the
                    // variable name followed by ';', ',' or '=', all in nameFollowers.
                    reference(VerilogElements.REFERENCE)
                    declaration(DeclarationKind.VARIABLE)
                }
                else -> token()
            }
        }

        /**
         * The first matching set wins; any other declaration-start keyword yields VARIABLE.
         */
        private fun kindFor(kw: String): DeclarationKind = when (kw) {
            in portDirections -> DeclarationKind.PORT
            in netTypes -> DeclarationKind.NET
            in parameterKeywords -> DeclarationKind.PARAMETER
            "typedef" -> DeclarationKind.TYPE
            else -> DeclarationKind.VARIABLE
        }

        /**
         * A net/variable/parameter declaration up to ';'.  Top-level names
         * followed by ',', ';', '=', '[' or ')' are declared, as are enum
         * members; names inside initializer expressions are not.
         */
        private fun declaration(kind: DeclarationKind) {
            // depth counts all three bracket kinds together; inExpr holds from a level-0 '=' up to
            // the next ','; enumDepth is the level inside enum braces, or -1 when outside them.
            var depth = 0
            var inExpr = false
            var enumDepth = -1
            while (!builder.eof()) {
                val kw = keyword()
                // Returns without consuming, so module() still sees the boundary keyword.
                if (kw in moduleEnd || kw in moduleKeywords) return
                if (at(VerilogTokens.SEMICOLON) && depth == 0) { builder.advanceLexer(); return }
                when {
                    // depth + 1 is the level the coming '{' reaches. Trace of typedef enum {IDLE,
                    // RUN} state_t;: IDLE and RUN are declared PARAMETER at depth 1, '}' clears
                    // the enum state, and state_t before ';' is declared TYPE.
                    kw == "enum" -> { enumDepth = depth + 1; builder.advanceLexer() }
                    // Trace of wire [7:0] a, b = c;: the bracket returns depth to 0, a (before
                    // ',') and b (before '=') are declared, and c falls to token() as a reference
                    // because inExpr is set.
                    at(VerilogTokens.IDENTIFIER) && depth == 0 && !inExpr && lookAhead(1) in nameFollowers -> declare(kind)
                    at(VerilogTokens.IDENTIFIER) && depth == enumDepth && !inExpr &&
                        (lookAhead(1) === VerilogTokens.COMMA || lookAhead(1) === VerilogTokens.RBRACE ||
                            lookAhead(1) === VerilogTokens.EQ) -> declare(DeclarationKind.PARAMETER)
                    // '=' and ',' only count at level 0 or directly inside enum braces, so commas
                    // in an initializer such as {x, y} do not end it.
                    at(VerilogTokens.EQ) && (depth == 0 || depth == enumDepth) -> { inExpr = true; builder.advanceLexer() }
                    at(VerilogTokens.COMMA) && (depth == 0 || depth == enumDepth) -> { inExpr = false; builder.advanceLexer() }
                    at(VerilogTokens.LPAREN) || at(VerilogTokens.LBRACKET) || at(VerilogTokens.LBRACE) -> {
                        depth++; builder.advanceLexer()
                    }
                    at(VerilogTokens.RPAREN) || at(VerilogTokens.RBRACKET) || at(VerilogTokens.RBRACE) -> {
                        // Clearing the enum state here keeps later names at this depth from being
                        // taken as enum members.
                        if (depth == enumDepth && at(VerilogTokens.RBRACE)) {
                            enumDepth = -1
                            inExpr = false
                        }
                        depth--; builder.advanceLexer()
                        // A closer with no opener inside this declaration ends it, after that
                        // closer is consumed.
                        if (depth < 0) return
                    }
                    else -> token()
                }
            }
        }

        /**
         * A parenthesized list that may hold ANSI declarations (a port list or
         * a task/function formal list).  After a direction, type, or `signed`,
         * a name is declared; a bare `name,` before any direction is a
         * non-ANSI port reference.
         */
        private fun declarationList(kind: DeclarationKind, typed: Boolean) {
            // The caller guarantees the current token is '('; depth 1 counts it, and the matching
            // ')' drops depth to 0 and ends the loop.
            builder.advanceLexer() // opening paren
            var depth = 1
            // hasType never resets within a list, so every name after the first direction or type
            // is declared.
            var hasType = typed
            var inExpr = false
            while (!builder.eof() && depth > 0) {
                val kw = keyword()
                if (kw in moduleEnd || kw in moduleKeywords) return // walked off the end
                when {
                    // Only keywords at the list's top level and outside a default value switch on
                    // declaring; the keyword itself gets no node.
                    kw != null && depth == 1 && !inExpr && (kw in declarationStarts || kw in netTypes || kw == "signed" || kw == "type") -> {
                        hasType = true; builder.advanceLexer()
                    }
                    // Trace of (input logic clk, rst): clk before ',' and rst before ')' are
                    // declared; in (clk, rst) both become references.
                    at(VerilogTokens.IDENTIFIER) && depth == 1 && !inExpr && lookAhead(1) in listFollowers -> {
                        if (hasType) declare(kind) else reference(VerilogElements.REFERENCE)
                    }
                    // An interface type uses two identifiers before the port name: I bus.
                    at(VerilogTokens.IDENTIFIER) && depth == 1 && !inExpr &&
                            (lookAhead(1) === VerilogTokens.IDENTIFIER || lookAhead(1) === VerilogTokens.DOT) -> {
                        // Trace of axi_if.master m: axi_if becomes a REFERENCE, '.' and master are
                        // skipped, and m is then declared because hasType is set.
                        hasType = true
                        reference(VerilogElements.REFERENCE) // package/interface/typedef reference
                        if (at(VerilogTokens.DOT)) {
                            builder.advanceLexer()
                            if (at(VerilogTokens.IDENTIFIER)) builder.advanceLexer() // modport reference
                        }
                    }
                    at(VerilogTokens.EQ) && depth == 1 -> { inExpr = true; builder.advanceLexer() }
                    at(VerilogTokens.COMMA) && depth == 1 -> { inExpr = false; builder.advanceLexer() }
                    at(VerilogTokens.LPAREN) || at(VerilogTokens.LBRACKET) || at(VerilogTokens.LBRACE) -> {
                        depth++; builder.advanceLexer()
                    }
                    at(VerilogTokens.RPAREN) || at(VerilogTokens.RBRACKET) || at(VerilogTokens.RBRACE) -> {
                        depth--; builder.advanceLexer()
                    }
                    else -> token()
                }
            }
        }

        /**
         * A task or function header: the name before '(' or ';' is declared
         * and its formal list is parsed.
         */
        private fun subroutine() {
            // Tokens after the keyword, such as lifetime, return type and ranges, are stepped over
            // until the name pattern appears.
            builder.advanceLexer() // task/function
            while (!builder.eof() && !at(VerilogTokens.SEMICOLON)) {
                // Trace of function automatic logic [3:0] f(input a);: f is declared SUBROUTINE,
                // and a is declared VARIABLE once input sets hasType.
                if (at(VerilogTokens.IDENTIFIER) && (lookAhead(1) === VerilogTokens.LPAREN || lookAhead(1) === VerilogTokens.SEMICOLON)) {
                    declare(DeclarationKind.SUBROUTINE)
                    if (at(VerilogTokens.LPAREN)) declarationList(DeclarationKind.VARIABLE, typed = false)
                    break
                } else if (at(VerilogTokens.IDENTIFIER) && lookAhead(1) === VerilogTokens.SCOPE) {
                    builder.advanceLexer()
                    builder.advanceLexer()
                } else if (keyword() in moduleEnd) {
                    return // unterminated declaration before endmodule
                } else {
                    token()
                }
            }
            // Consumes the header's ';'; the body that follows is read item by item by module().
            if (at(VerilogTokens.SEMICOLON)) builder.advanceLexer()
        }

        // --- module instantiation ------------------------------------------

        /** `Type #(params) inst1 (conns, ...), inst2 (...);` */
        private fun instance() {
            // Trace of fifo #(.W(8)) u0 (.clk(clk)), u1 (...);: fifo is a MODULE_REFERENCE, W a
            // PORT_REFERENCE, u0 and u1 INSTANCE declarations, and the inner clk a REFERENCE.
            val m = builder.mark()
            reference(VerilogElements.MODULE_REFERENCE)
            if (at(VerilogTokens.HASH)) {
                builder.advanceLexer()
                // A value after '#' without parentheses is taken as a single token.
                if (at(VerilogTokens.LPAREN)) connections() else if (!builder.eof()) builder.advanceLexer()
            }
            // The loop stops after ';' or at any unexpected token, leaving that token for item().
            while (!builder.eof()) {
                when {
                    at(VerilogTokens.IDENTIFIER) -> declare(DeclarationKind.INSTANCE)
                    at(VerilogTokens.LBRACKET) -> balanced()
                    at(VerilogTokens.LPAREN) -> connections()
                    at(VerilogTokens.COMMA) -> builder.advanceLexer()
                    at(VerilogTokens.SEMICOLON) -> { builder.advanceLexer(); break }
                    else -> break
                }
            }
            m.done(VerilogElements.INSTANCE)
        }

        private fun connections() {
            // The caller guarantees '('; positional connections reach token() and become
            // references.
            builder.advanceLexer()
            var depth = 1
            while (!builder.eof() && depth > 0) {
                if (keyword() in moduleEnd) return // walked off the end
                when {
                    // Only level-1 .name is a port connection; a deeper .name is skipped by
                    // token().
                    at(VerilogTokens.DOT) && depth == 1 && lookAhead(1) === VerilogTokens.IDENTIFIER -> {
                        builder.advanceLexer()
                        reference(VerilogElements.PORT_REFERENCE)
                    }
                    at(VerilogTokens.LPAREN) || at(VerilogTokens.LBRACKET) || at(VerilogTokens.LBRACE) -> {
                        depth++; builder.advanceLexer()
                    }
                    at(VerilogTokens.RPAREN) || at(VerilogTokens.RBRACKET) || at(VerilogTokens.RBRACE) -> {
                        depth--; builder.advanceLexer()
                    }
                    else -> token()
                }
            }
        }

        /**
         * Trace of [3:0]: '[' raises depth to 1, and ']' brings it back to 0 and is consumed. When
         * not started on an opener, depth stays at or below 0, so one token is consumed and the
         * method returns.
         */
        private fun balanced() {
            var depth = 0
            while (!builder.eof()) {
                when {
                    at(VerilogTokens.LPAREN) || at(VerilogTokens.LBRACKET) || at(VerilogTokens.LBRACE) -> depth++
                    at(VerilogTokens.RPAREN) || at(VerilogTokens.RBRACKET) || at(VerilogTokens.RBRACE) -> depth--
                }
                if (depth == 0 && (at(VerilogTokens.RBRACKET) || at(VerilogTokens.RPAREN) || at(VerilogTokens.RBRACE))) {
                    builder.advanceLexer()
                    return
                }
                token()
                if (depth <= 0) return
            }
        }

        // --- statements / expressions --------------------------------------

        /** Consumes one token; a bare identifier becomes a reference, while
         *  `.name` and `pkg::name` are skipped. */
        fun token() {
            // Every branch advances at least one token, which all scanning loops rely on to
            // progress. In a.b, a becomes a REFERENCE and the next call skips .b; pkg::W consumes
            // three tokens and makes no node.
            when {
                at(VerilogTokens.DOT) && lookAhead(1) === VerilogTokens.IDENTIFIER -> {
                    builder.advanceLexer(); builder.advanceLexer()
                }
                at(VerilogTokens.IDENTIFIER) && lookAhead(1) === VerilogTokens.SCOPE -> {
                    builder.advanceLexer(); builder.advanceLexer()
                    if (at(VerilogTokens.IDENTIFIER)) builder.advanceLexer()
                }
                at(VerilogTokens.IDENTIFIER) -> reference(VerilogElements.REFERENCE)
                else -> builder.advanceLexer()
            }
        }

        // --- leaf builder ---------------------------------------------------

        private fun reference(type: IElementType) {
            // Callers reach this only on an identifier, so each reference node holds exactly one
            // identifier token.
            val m = builder.mark()
            builder.advanceLexer() // identifier
            m.done(type)
        }

        private fun declare(kind: DeclarationKind) {
            val m = builder.mark()
            builder.advanceLexer() // identifier
            // getValue throws if the kind has no entry, so every DeclarationKind passed here needs
            // one in VerilogElements.declarations.
            m.done(VerilogElements.declarations.getValue(kind))
        }

        companion object {
            /**
             * Tokens that may follow a declared name in a declaration: separators, an initializer,
             * an unpacked dimension, or a closing ')'.
             */
            val nameFollowers = setOf(
                VerilogTokens.COMMA, VerilogTokens.SEMICOLON, VerilogTokens.EQ,
                VerilogTokens.LBRACKET, VerilogTokens.RPAREN,
            )
            /**
             * Like nameFollowers but without ';', since list items end at ',' or ')'.
             */
            val listFollowers = setOf(
                VerilogTokens.COMMA, VerilogTokens.RPAREN, VerilogTokens.EQ, VerilogTokens.LBRACKET,
            )
        }
    }
}
