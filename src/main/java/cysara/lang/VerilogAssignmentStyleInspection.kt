/*
 * Reports misused assignment operators found by AlwaysBlocks in a module's significant leaves.
 * Each problem carries a quick fix that swaps the operator, and its blocking flag picks both the
 * message and the replacement.
 */
package cysara.lang

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

import cysara.CysaraBundle

class VerilogAssignmentStyleInspection : LocalInspectionTool() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                // Only modules are scanned, and each module's leaves are passed to AlwaysBlocks in
                // a single call.
                if (element !is VerilogModule) return
                for (problem in AlwaysBlocks.problems(significantLeaves(element))) {
                    // A flagged blocking `=` is offered `<=`, and a flagged nonblocking `<=` is
                    // offered `=`.
                    val (messageKey, fix) = if (problem.blocking) {
                        "inspection.assign.blocking" to SwapAssignmentFix("<=")
                    } else {
                        "inspection.assign.nonblocking" to SwapAssignmentFix("=")
                    }
                    holder.registerProblem(problem.token, CysaraBundle.message(messageKey), fix)
                }
            }
        }
}
