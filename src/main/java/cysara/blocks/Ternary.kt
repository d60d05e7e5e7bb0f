package cysara.blocks

import com.intellij.openapi.util.TextRange

/** A conditional expression `cond ? a : b`. */
class Ternary(val condition: Expr, val then: Expr, val otherwise: Expr, range: TextRange) :
    Expr(range)
