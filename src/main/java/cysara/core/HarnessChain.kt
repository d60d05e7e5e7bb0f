package cysara.core

/**
 * Signal bindings of a shift-register chain (data, shift, strobe and an
 * optional output enable), each a name with an index, plus the chain length.
 */
data class HarnessChain(
    val ds: Pair<String, Int>,
    val sh: Pair<String, Int>,
    val st: Pair<String, Int>,
    val oe: Pair<String, Int>?,
    val length: Int,
) { companion object { const val SAMPLE = "__595" } }
