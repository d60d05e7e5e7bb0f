package cysara.blocks

/** A hole where nested [blocks] sit. [owner] and [row] record where the slot is placed. */
sealed class Slot(val context: BlockContext, val blocks: List<Block>) {
    /**
     * The owner and row setters are internal, so code outside the module cannot re-place a slot.
     */
    var owner: Block? = null
        internal set
    var row: Int = 0
        internal set
}
