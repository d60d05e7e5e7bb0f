package cysara.blocks

/**
 * Edit coordinates of a module declaration, for direct header editing:
 * [nameEnd] is the offset where the module name ends; [lastParameterEnd]
 * is where the last parameter ends. [paramsOpen]/[paramsClose] are the
 * `#(…)` parens when present.
 */
data class ModuleHeader(
    val nameEnd: Int,
    val paramsOpen: Int? = null,
    val paramsClose: Int? = null,
    val lastParameterEnd: Int? = null,
)
