// Stand-in for the IntelliJ Platform: a pattern on PSI elements, built from conditions.
package com.intellij.patterns

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

open class PsiElementPattern<T : PsiElement>(
    private val aClass: Class<T>,
    private val conditions: List<(T) -> Boolean>,
) : ElementPattern<T> {
    /**
     * Unlike the IntelliJ Platform, conditions here never receive the context.
     */
    override fun accepts(o: Any?, context: ProcessingContext): Boolean =
        aClass.isInstance(o) && conditions.all { it(aClass.cast(o)) }

    fun withLanguage(language: Language): Capture<T> = Capture(aClass, conditions + { it.language == language })

    class Capture<T : PsiElement>(aClass: Class<T>, conditions: List<(T) -> Boolean> = emptyList()) :
        PsiElementPattern<T>(aClass, conditions)
}
