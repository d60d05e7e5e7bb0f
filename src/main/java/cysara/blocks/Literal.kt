package cysara.blocks

import com.intellij.openapi.util.TextRange

/** A leaf expression: a literal, kept as its text. */
class Literal(val text: String, range: TextRange) : Expr(range)
