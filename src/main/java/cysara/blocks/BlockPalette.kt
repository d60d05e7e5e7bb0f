/*
 * Builds the fixed list of Verilog snippet templates shown in the block palette, each tagged with
 * a category, a parse context and a block kind. Two names are picked from the caller's lists and
 * substituted into the snippets: a clock name and a target name.
 */
package cysara.blocks

/** Palette of block templates, filled in with the current signal names. */
object BlockPalette {

    class Template(
        val category: Category,
        val context: BlockContext,
        val kind: BlockKind,
        val text: String,
    )

    /**
     * The clock is the first signal whose lowercased name contains "clk" or "clock", falling back
     * to the literal "clk". For example, signals ["rst", "sys_clock", "q"] with no variables give
     * clk = "sys_clock" and target = "rst".
     */
    fun templates(signals: List<String>, variables: List<String> = emptyList()): List<Template> {
        // Prefer real signal names when available.
        val clk = signals.firstOrNull { it.lowercase().contains("clk") || it.lowercase().contains("clock") } ?: "clk"
        /**
         * The target prefers the first variable that is not the clock, then the first such signal,
         * then "x". A list holding only the clock name therefore still yields "x".
         */
        val target = variables.firstOrNull { it != clk } ?: signals.firstOrNull { it != clk } ?: "x"
        val mod = BlockContext.MODULE_ITEM
        val stmt = BlockContext.STATEMENT

        /**
         * List order matters, because the view groups by category in first-appearance order. That
         * makes this order both the category order and the order within each category.
         * Declarations and the repeat/delay snippets use fixed text and ignore the chosen names.
         */
        return listOf(
            // Events
            Template(Category.EVENTS, mod, BlockKind.ALWAYS, "always @(posedge $clk) begin\nend"),
            Template(Category.EVENTS, mod, BlockKind.ALWAYS, "always @(*) begin\nend"),
            Template(Category.EVENTS, mod, BlockKind.INITIAL, "initial begin\nend"),

            // Control
            Template(Category.CONTROL, stmt, BlockKind.IF, "if ($target == 0) begin\nend"),
            Template(Category.CONTROL, stmt, BlockKind.IF, "if ($target == 0) begin\nend else begin\nend"),
            Template(Category.CONTROL, stmt, BlockKind.CASE, "case ($target)\n    0: ;\n    default: ;\nendcase"),
            Template(Category.CONTROL, stmt, BlockKind.LOOP, "repeat (4) begin\nend"),
            Template(Category.CONTROL, stmt, BlockKind.DELAY, "#10;"),

            // Variables
            Template(Category.VARIABLES, stmt, BlockKind.NONBLOCKING, "$target <= 0;"),
            Template(Category.VARIABLES, stmt, BlockKind.BLOCKING, "$target = 0;"),
            Template(Category.VARIABLES, mod, BlockKind.DECLARATION, "reg [7:0] data;"),
            Template(Category.VARIABLES, mod, BlockKind.DECLARATION, "wire w;"),
            Template(Category.VARIABLES, mod, BlockKind.DECLARATION, "parameter N = 8;"),

            // Operators
            Template(Category.OPERATORS, mod, BlockKind.ASSIGN, "assign $target = 0;"),

            // Looks
            Template(Category.LOOKS, stmt, BlockKind.CALL, "\$display(\"$target = %d\", $target);"),

            // My Blocks
            Template(Category.MY_BLOCKS, mod, BlockKind.INSTANCE, "sub u_sub (\n    .$clk($clk)\n);"),
        )
    }
}
