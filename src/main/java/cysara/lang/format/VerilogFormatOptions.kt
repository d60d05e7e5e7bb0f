package cysara.lang.format

/**
 * Immutable set of formatting choices. The defaults are used when callers pass no options, e.g. in
 * format and lineIndent.
 */
data class VerilogFormatOptions(
    val indentSize: Int = 4,
    val useTabs: Boolean = false,
    val tabSize: Int = 4,
    val indentCaseItems: Boolean = true,
    // Compiler directives (`timescale, `ifdef, ...) start in column 0.
    val directivesAtColumnZero: Boolean = true,
    // Column alignment of declarations, assignments, port connections, parameters and trailing
    // comments.
    val alignDeclarations: Boolean = true,
    val alignAssignments: Boolean = true,
    val alignPortConnections: Boolean = true,
    val alignParameters: Boolean = true,
    val alignTrailingComments: Boolean = true,
    // Maximum number of consecutive blank lines.
    val maxBlankLines: Int = 2,
)
