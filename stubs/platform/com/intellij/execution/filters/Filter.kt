// Stand-in for the IntelliJ Platform: looks at each line a console prints and may turn part of it into a link.
package com.intellij.execution.filters

interface Filter {
    /** [entireLength] is the console's text length just past [line] (which ends with its line break). */
    fun applyFilter(line: String, entireLength: Int): Result?

    /** A link over the console offsets [highlightStartOffset] until [highlightEndOffset]. */
    open class Result(val highlightStartOffset: Int, val highlightEndOffset: Int, val hyperlinkInfo: HyperlinkInfo?)
}
