package cysara.blocks

/** One element of a [Row]: a [Button], [Field] or [Label]. */
sealed interface Segment
