/*
 * Quick fix that declares a missing wire by editing the document text directly, placing the
 * declaration right after the header of the module around the flagged element.
 */
package cysara.lang

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiTreeUtil

import cysara.CysaraBundle

/** Inserts `wire <name>;` after the module's header, as a direct document edit. */
class DeclareWireFix(private val wireName: String) : LocalQuickFix {
    override fun getFamilyName(): String = CysaraBundle.message("inspection.fix.declare.family")

    override fun getName(): String = CysaraBundle.message("inspection.fix.declare", wireName)

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // When the flagged element is not inside a module, the fix does nothing.
        val module = PsiTreeUtil.getParentOfType(descriptor.psiElement, VerilogModule::class.java) ?: return
        // The module's first direct semicolon child is taken as the end of its header, as in
        // `module m(a, b);`.
        val headerEnd = module.node.findChildByType(VerilogTokens.SEMICOLON) ?: return
        val document = PsiDocumentManager.getInstance(project).getDocument(module.containingFile) ?: return
        document.insertString(headerEnd.textRange.endOffset, "\n    wire $wireName;")
        // Committing makes the PSI match the new text before any later code reads it.
        PsiDocumentManager.getInstance(project).commitDocument(document)
    }
}
