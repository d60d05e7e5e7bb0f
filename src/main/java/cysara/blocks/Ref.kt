package cysara.blocks

import com.intellij.openapi.util.TextRange

/** A reference to a name. */
class Ref(val name: String, range: TextRange) : Expr(range)
