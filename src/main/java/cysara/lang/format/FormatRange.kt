package cysara.lang.format

/** A source range to format, given by its start and end offsets. */
data class FormatRange(val start: Int, val end: Int)
