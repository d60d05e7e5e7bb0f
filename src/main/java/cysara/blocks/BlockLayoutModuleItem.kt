package cysara.blocks

/** One item on a module track: an optional main block with its blocks. */
class ModuleItem(
    val main: Block?,
    val blocks: List<Block>,
    val framed: Boolean,
)
