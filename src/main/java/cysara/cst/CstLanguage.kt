package cysara.cst

import com.intellij.lang.Language

/**
 * The language of a Gowin constraint (`.cst`) file: keywords, quoted strings,
 * `=` assignments and `;` terminators.
 */
object CstLanguage : Language("GowinCST") {
    override fun getDisplayName(): String = "Gowin Constraints"
}
