package cysara.blocks

import com.intellij.openapi.util.TextRange

/** A statement-context slot tied to one statement range and an anchor offset. */
class SingleSlot(blocks: List<Block>, val statement: TextRange, val anchor: Int) :
    Slot(BlockContext.STATEMENT, blocks)
