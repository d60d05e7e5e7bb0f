package cysara.blocks

import com.intellij.openapi.util.TextRange

/** A unary operation like `!x`, `-x`, or `~x`. */
class Unary(val op: String, val operand: Expr, range: TextRange) : Expr(range) {
    /**
     * Only logical negation counts as boolean, so `-x` and `~x` stay numeric.
     */
    override val boolean: Boolean get() = op == "!"
}
