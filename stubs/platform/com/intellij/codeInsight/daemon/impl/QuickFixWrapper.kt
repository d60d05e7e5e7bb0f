// Stand-in for the IntelliJ Platform: an inspection's quick fix offered as an intention at its problem.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class QuickFixWrapper(val descriptor: ProblemDescriptor, val fix: LocalQuickFix) : IntentionAction {
    override fun getText(): String = fix.name
    override fun getFamilyName(): String = fix.familyName
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = descriptor.psiElement.isValid
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) = fix.applyFix(project, descriptor)
    override fun startInWriteAction(): Boolean = fix.startInWriteAction()
    override fun toString(): String = "QuickFix(${fix.name})"
}
