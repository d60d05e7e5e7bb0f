/*
 * Tells refactorings which names are Verilog keywords, and accepts as identifiers plain or
 * backslash-escaped names that are not keywords.
 */
package cysara.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project

class VerilogNamesValidator : NamesValidator {
    override fun isKeyword(name: String, project: Project?): Boolean =
        VerilogTokens.keyword(name) != null

    override fun isIdentifier(name: String, project: Project?): Boolean =
        !isKeyword(name, project) &&
            (name.matches(Regex("^[a-zA-Z_][a-zA-Z0-9_$]*$")) || name.matches(Regex("^\\\\\\S+$")))
}
