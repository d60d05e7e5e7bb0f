package cysara.blocks

/** A value-only chip. */
data class Label(val key: String, val args: List<String> = emptyList()) : Segment
