package cysara.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

/** A name used as an expression, meaning "something declared in this module". */
class LocalReference(element: VerilogReferenceElement) : VerilogReference(element) {

    private val module get() = PsiTreeUtil.getParentOfType(element, VerilogModule::class.java)

    /**
     * Matches by exact text; outside a module nothing resolves.
     */
    override fun resolve(): PsiElement? = module?.declaration(element.text)

    /**
     * A name declared more than once is offered once in completion.
     */
    override fun getVariants(): Array<Any> =
        module?.declarations?.distinctBy { it.name }?.toTypedArray<Any>() ?: emptyArray()
}
