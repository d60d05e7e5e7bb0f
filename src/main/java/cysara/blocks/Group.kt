package cysara.blocks

import com.intellij.openapi.util.TextRange

/**
 * A parenthesized sub-expression (`( inner )`), parsed as its own node.
 */
class Group(
  val inner: Expr,
  range: TextRange,
) : Expr(range) {
  /**
   * A group is boolean exactly when its inner expression is.
   */
  override val boolean get() = inner.boolean
}
