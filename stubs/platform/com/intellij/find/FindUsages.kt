// Stand-in for the IntelliJ Platform: find usages of an element, where its language's FindUsagesProvider allows it.
package com.intellij.find

import com.intellij.lang.LanguageExtensions
import com.intellij.lang.findUsages.FindUsagesProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.search.searches.ReferencesSearch

object FindUsages {
    @JvmStatic
    fun provider(element: PsiElement): FindUsagesProvider? =
        LanguageExtensions.instances<Any>("com.intellij.lang.findUsagesProvider", element.language)
            .filterIsInstance<FindUsagesProvider>().firstOrNull()

    @JvmStatic
    fun canFindUsages(element: PsiElement): Boolean = provider(element)?.canFindUsagesFor(element) == true

    /** The references to [element] in its use scope, in file and offset order; empty when it cannot be searched. */
    @JvmStatic
    fun find(element: PsiElement): List<PsiReference> {
        if (!canFindUsages(element)) return emptyList()
        return ReferencesSearch.search(element).findAll()
            .sortedWith(compareBy({ it.element.containingFile?.virtualFile?.path ?: "" }, { it.element.textRange.startOffset }))
    }

    /** How a usage list names [element], e.g. "port clk". */
    @JvmStatic
    fun describe(element: PsiElement): String {
        val provider = provider(element) ?: return element.toString()
        return "${provider.getType(element)} ${provider.getDescriptiveName(element)}".trim()
    }
}
