package cysara.blocks

/**
 * A bracketed comma list `( … )` / `{ … }` between [open] and [close];
 * elements inside are real [Slot]s.
 */
class ListSlot(context: BlockContext, blocks: List<Block>, val open: Int, val close: Int) :
    Slot(context, blocks)
