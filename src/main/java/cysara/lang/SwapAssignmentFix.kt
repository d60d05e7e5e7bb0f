/*
 * Quick fix that overwrites a flagged assignment token with the given operator text, then commits
 * the document so the PSI tree reflects the edit.
 */
package cysara.lang

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

import cysara.CysaraBundle

/** Rewrite the offending `=` / `<=` token in place. */
class SwapAssignmentFix(private val replacement: String) : LocalQuickFix {

    override fun getFamilyName(): String = CysaraBundle.message("inspection.fix.swap.family")

    override fun getName(): String = CysaraBundle.message("inspection.fix.swap", replacement)

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val token = descriptor.psiElement ?: return
        val document = PsiDocumentManager.getInstance(project).getDocument(token.containingFile) ?: return

        // The token's whole range is replaced, so the descriptor's element must be exactly the
        // operator token. Without the commit, later PSI reads would still see the old operator.
        val range = token.textRange
        document.replaceString(range.startOffset, range.endOffset, replacement)
        PsiDocumentManager.getInstance(project).commitDocument(document)
    }
}
