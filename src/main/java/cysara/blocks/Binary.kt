package cysara.blocks

import com.intellij.openapi.util.TextRange

/** `lhs OP rhs`. Yields a boolean value when [op] is one of [BOOLEAN_OPS]. */
class Binary(val op: String, val left: Expr, val right: Expr, range: TextRange) : Expr(range) {
    /**
     * Recomputed on every read, so it follows op; BOOLEAN_OPS decides membership.
     */
    override val boolean get() = op in BOOLEAN_OPS
}
