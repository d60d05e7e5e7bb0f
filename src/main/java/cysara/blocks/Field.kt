package cysara.blocks

import com.intellij.openapi.util.TextRange

/**
 * An editable field inside a block, described by its [kind], its source [range]
 * and its [text].
 */
class Field(
  val kind: FieldKind,
  val range: TextRange,
  val text: String,
  /** Structured expression model for an EXPR field. */
  val expr: Expr? = null,
) : Segment
