package cysara.lang.format

/** A container we are nested in: a block, a `case`, or a bracket. */
internal class Frame(
    val opener: String,         // opening token
    val closer: String,         // matching closing token
    val base: Int,              // indent level of the opener
    val content: Int,           // indent level of the contents
    val kind: Kind,
    val savedIfLevels: List<Int> = emptyList(), // saved if-levels
) {
    enum class Kind { BLOCK, CASE, BRACKET }
}
