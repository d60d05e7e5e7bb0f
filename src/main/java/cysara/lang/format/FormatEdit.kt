package cysara.lang.format

/** A single text edit anchored to absolute file offsets. */
data class FormatEdit(val start: Int, val end: Int, val text: String)
