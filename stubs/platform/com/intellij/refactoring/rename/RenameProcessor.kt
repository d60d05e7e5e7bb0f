// Stand-in for the IntelliJ Platform: renames an element and every reference to it, in one command.
package com.intellij.refactoring.rename

import com.intellij.lang.LanguageExtensions
import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.IncorrectOperationException

class RenameProcessor(
    private val project: Project,
    private val element: PsiElement,
    private val newName: String,
) {
    /** Whether [newName] is an identifier of the element's language (its NamesValidator says so). */
    fun isValidName(): Boolean {
        val validator = LanguageExtensions.instances<Any>("com.intellij.lang.namesValidator", element.language)
            .filterIsInstance<NamesValidator>().firstOrNull() ?: return newName.isNotBlank()
        return validator.isIdentifier(newName, project)
    }

    /** Renames; the references are found before anything changes, then renamed from the end of each file back. */
    fun run() {
        val named = element as? PsiNamedElement ?: throw IncorrectOperationException("$element has no name")
        if (!isValidName()) throw IncorrectOperationException("'$newName' is not a valid name")
        val references = ReferencesSearch.search(element).findAll()
            .sortedWith(compareBy({ it.element.containingFile?.virtualFile?.path ?: "" }, { -it.element.textRange.startOffset }))
        WriteCommandAction.runWriteCommandAction(project, "Rename", null, Runnable {
            for (reference in references) reference.handleElementRename(newName)
            named.setName(newName)
        })
    }
}
