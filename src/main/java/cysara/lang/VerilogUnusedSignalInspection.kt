/*
 * Flags net and variable declarations that have no references inside their own module,
 * highlighting them as unused symbols. The search is limited to the module, so any use outside it
 * does not count. Declarations without a name or enclosing module are skipped.
 */
package cysara.lang

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import cysara.CysaraBundle

/** Inspection: a net or variable that is declared but never used within its module. */
class VerilogUnusedSignalInspection : LocalInspectionTool() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                if (element !is VerilogDeclaration) return
                if (element.kind != DeclarationKind.NET && element.kind != DeclarationKind.VARIABLE) return
                val name = element.name ?: return
                val module = element.module ?: return
                // Names declared more than once in the module are not reported.
                if (module.declarations.count { it.name == name } > 1) return
                // findFirst stops at the first hit; only whether any reference exists matters.
                val first = ReferencesSearch.search(element, LocalSearchScope(module)).findFirst()
                if (first != null) return
                // Highlights the name identifier, falling back to the whole declaration when it
                // has none.
                holder.registerProblem(
                    element.nameIdentifier ?: element,
                    CysaraBundle.message("inspection.unused", name),
                    ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                )
            }
        }
}
