package cysara.blocks

/**
 * Where a block sits in the source; Block stores one per instance.
 */
enum class BlockContext {
    /** Top level of the file. */
    FILE,

    /** An item inside a module. */
    MODULE_ITEM,

    /** A statement position. */
    STATEMENT,
}
