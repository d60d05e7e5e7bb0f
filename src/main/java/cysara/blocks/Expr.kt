package cysara.blocks

import com.intellij.openapi.util.TextRange

/**
 * Expression-level link model.
 *
 * A signal/variable reference is a **Ref**; operators, ternaries and groups are
 * their own nodes. Anything not modelled collapses to **OtherExpr** (raw text).
 * Each node tracks its source range.
 */
sealed class Expr(val range: TextRange) {
  /** True when this node resolves to a boolean. */
  open val boolean: Boolean get() = false
}
