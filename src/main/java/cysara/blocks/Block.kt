package cysara.blocks

import com.intellij.openapi.util.TextRange

/**
 * A block of a given [kind] placed in a [context], spanning the source [range].
 * [rows] are its rows; each row's slot, if any, is bound to this block and its row index.
 */
class Block(
    val kind: BlockKind,
    val context: BlockContext,
    val range: TextRange,
    val rows: List<Row>,
    /** Comment ranges attached to this block; folded into [extent]. */
    val comments: List<TextRange> = emptyList(),
    /** Optional note attached to this block. */
    val note: String? = null,
) {
    /**
     * Binds each row's slot back to this block and its row index, so a slot reached alone can find
     * its owner and position.
     */
    init {
        rows.forEachIndexed { i, row -> row.slot?.let { it.owner = this; it.row = i } }
    }

    /**
     * Rows without a slot are skipped, so indices here need not match row indices.
     */
    val slots: List<Slot> get() = rows.mapNotNull { it.slot }
    val fields: List<Field> get() = rows.flatMap { r -> r.segments.filterIsInstance<Field>() }

    /** The block's range joined with all attached comment ranges. */
    val extent: TextRange get() = comments.fold(range) { acc, c -> acc.union(c) }

    /**
     * Prints the kind followed by the range, omitting rows and comments.
     */
    override fun toString() = "$kind$range"
}
