/*
 * Lists the block kinds, pairing each with a category and a hat flag; only MODULE, ALWAYS and
 * INITIAL are hats.
 */
package cysara.blocks

/** The block kinds cysara emits. */
enum class BlockKind(val category: Category, val hat: Boolean = false) {
    MODULE(Category.MODULE, hat = true),
    DECLARATION(Category.VARIABLES),
    ALWAYS(Category.EVENTS, hat = true), INITIAL(Category.EVENTS, hat = true),
    ASSIGN(Category.OPERATORS),
    INSTANCE(Category.MY_BLOCKS),
    /**
     * Inside an always or initial block, only these two kinds count as driving their first signal
     * field's identifiers.
     */
    NONBLOCKING(Category.VARIABLES), BLOCKING(Category.VARIABLES),
    IF(Category.CONTROL), CASE(Category.CONTROL), LOOP(Category.CONTROL),
    // `#(n)` and `@(sig)`
    DELAY(Category.CONTROL), WAIT_EVENT(Category.CONTROL), SEQUENCE(Category.CONTROL),
    CALL(Category.LOOKS),
    RAW(Category.RAW);
}
