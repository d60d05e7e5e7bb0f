// Stand-in for the IntelliJ Platform: a search inside given PSI elements.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

class LocalSearchScope(vararg scope: PsiElement) : SearchScope() {
    val scope: Array<PsiElement> = arrayOf(*scope)

    override fun toString(): String = "LocalSearchScope(${scope.joinToString()})"
}
