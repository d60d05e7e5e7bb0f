// Stand-in for the IntelliJ Platform: finds the references to an element, walking the PSI of the files in scope.
package com.intellij.psi.search.searches

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.util.Processor
import com.intellij.util.Query

object ReferencesSearch {
    @JvmStatic
    fun search(element: PsiElement): Query<PsiReference> = search(element, element.useScope)

    /**
     * This stub finds only the references that the walk reaches through each element's
     * getReferences, whereas the IntelliJ Platform also consults the word index and runs every
     * registered references-search executor.
     */
    @JvmStatic
    fun search(element: PsiElement, scope: SearchScope): Query<PsiReference> = Query { consumer ->
        val name = (element as? PsiNamedElement)?.name
        val roots: List<PsiElement> = when (scope) {
            is LocalSearchScope -> scope.scope.toList()
            is GlobalSearchScope -> scope.files().mapNotNull { PsiManager.getInstance(element.project).findFile(it) }
            else -> emptyList()
        }
        for (root in roots) {
            // a file that does not hold the name cannot refer to it
            if (name != null && root is PsiFile && !root.text.contains(name)) continue
            if (!walk(root, element, consumer)) return@Query false
        }
        true
    }

    private fun walk(e: PsiElement, target: PsiElement, consumer: Processor<in PsiReference>): Boolean {
        for (reference in e.references) {
            if (reference.isReferenceTo(target) && !consumer.process(reference)) return false
        }
        var child = e.firstChild
        while (child != null) {
            if (!walk(child, target, consumer)) return false
            child = child.nextSibling
        }
        return true
    }
}
