package cysara.blocks

import com.intellij.openapi.util.TextRange

/** An expression without a dedicated leaf shape, kept as its raw text. */
class OtherExpr(val text: String, range: TextRange) : Expr(range)
