/*
 * Builds a new Formatting from the text and options on every call, and lets it do all the
 * analysis. format and edits share that same path: edits returns the replacements, and format
 * applies them to a copy of the input. lineIndent asks the same engine for a single line's indent.
 */
package cysara.lang.format

/**
 * Verilog/SystemVerilog formatter.
 *
 * Callers receive either a formatted string or a list of replacement edits.
 */
object VerilogFormatter {
    fun format(
        text: CharSequence,
        options: VerilogFormatOptions = VerilogFormatOptions(),
        ranges: List<FormatRange>? = null,
    ): String {
        val result = StringBuilder(text)
        // Applying edits from last to first keeps the offsets of the ones not yet applied valid,
        // as long as they come in ascending, non-overlapping order.
        for (edit in edits(text, options, ranges).asReversed()) {
            result.replace(edit.start, edit.end, edit.text)
        }
        return result.toString()
    }

    fun edits(
        text: CharSequence,
        options: VerilogFormatOptions = VerilogFormatOptions(),
        ranges: List<FormatRange>? = null,
    ): List<FormatEdit> = Formatting(text, options).edits(ranges)

    /**
     * Computes the indentation for the line at [offset]. Returns `null` when no indentation
     * can be determined.
     */
    fun lineIndent(text: CharSequence, offset: Int, options: VerilogFormatOptions = VerilogFormatOptions()): String? =
        Formatting(text, options).indentAt(offset)

    /**
     * With tabs and tabSize 4, 10 columns become two tabs plus two spaces; a tabSize of zero or
     * less falls back to spaces.
     */
    internal fun indentString(columns: Int, options: VerilogFormatOptions): String =
        if (options.useTabs && options.tabSize > 0) {
            "\t".repeat(columns / options.tabSize) + " ".repeat(columns % options.tabSize)
        } else {
            " ".repeat(columns)
        }

    internal val compilerDirectives = setOf(
        "`timescale",
        "`define",
        "`undef",
        "`undefineall",
        "`ifdef",
        "`ifndef",
        "`elsif",
        "`else",
        "`endif",
        "`include",
        "`default_nettype",
        "`resetall",
        "`celldefine",
        "`endcelldefine",
        "`line",
        "`pragma",
        "`begin_keywords",
        "`end_keywords",
        "`unconnected_drive",
        "`nounconnected_drive",
    )

}
