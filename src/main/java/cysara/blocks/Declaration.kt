package cysara.blocks

import com.intellij.openapi.util.TextRange

/**
 * One row in a declaration block.
 *
 * - [keyword]  — optional modifier, `null` if absent.
 * - [text]     — the declaration text following [keyword].
 * - [range]    — when non-null, the source range of an editable value slot.
 * - [rangeAnchor] — only relevant when [range] is non-null: `-1` means the whole
 *                   `text` is the slot; otherwise the offset of the slot within `text`.
 */
data class Declaration(
  val label: String,
  val keyword: String?,
  val text: String,
  val range: TextRange? = null,
  val rangeAnchor: Int = -1,
  val inheritsWith: String? = null,
  val fixedWidth: Boolean = false,
)
