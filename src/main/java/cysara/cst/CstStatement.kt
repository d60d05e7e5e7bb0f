/*
 * Holds one parsed constraint statement with its name and optional pin ranges.
 */
package cysara.cst

import com.intellij.openapi.util.TextRange

data class CstStatement(
    val keyword: String,
    val name: String,
    val nameRange: TextRange,
    val location: String?,
    val locationRange: TextRange?,
)
