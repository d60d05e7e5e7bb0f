// Stand-in for the IntelliJ Platform: collects the problems an inspection's visitor registers for one file.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class ProblemsHolder(val file: PsiFile, val isOnTheFly: Boolean) {
    val project: Project get() = file.project

    private val problems = ArrayList<ProblemDescriptor>()

    val results: List<ProblemDescriptor> get() = problems

    fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) =
        registerProblem(element, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, *fixes)

    fun registerProblem(element: PsiElement, descriptionTemplate: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) {
        problems += ProblemDescriptorImpl(element, descriptionTemplate, highlightType, arrayOf(*fixes))
    }

    fun registerProblem(descriptor: ProblemDescriptor) {
        problems += descriptor
    }
}

class ProblemDescriptorImpl(
    private val element: PsiElement,
    private val description: String,
    private val highlightType: ProblemHighlightType,
    private val fixes: Array<LocalQuickFix>,
) : ProblemDescriptor {
    override fun getPsiElement(): PsiElement = element
    override fun getDescriptionTemplate(): String = description
    override fun getHighlightType(): ProblemHighlightType = highlightType
    override fun getFixes(): Array<LocalQuickFix> = fixes
    override fun toString(): String = "$description @ ${element.textRange}"
}
