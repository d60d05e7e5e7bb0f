/*
 * Resolves a named port connection inside a module instance to a declaration in the instantiated
 * module, and lists those declarations for completion. Both paths climb to the enclosing instance
 * and then its target module, and yield nothing if either step fails.
 */
package cysara.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

class PortReference(element: VerilogReferenceElement) : VerilogReference(element) {

    /** The enclosing instance of this named port, or null if there is none. */
    private fun instance(): VerilogInstance? =
        PsiTreeUtil.getParentOfType(element, VerilogInstance::class.java)

    override fun resolve(): PsiElement? {
        val instance = instance() ?: return null
        val module = instance.target() ?: return null
        // The match uses the element's exact text, and parameters are accepted alongside ports, so
        // a named parameter override resolves as well as a port connection.
        return module.declaration(element.text, setOf(DeclarationKind.PORT, DeclarationKind.PARAMETER))
    }

    override fun getVariants(): Array<Any> {
        val instance = instance() ?: return emptyArray()
        val module = instance.target() ?: return emptyArray()
        return module.declarations
            ?.filter { it.kind == DeclarationKind.PORT || it.kind == DeclarationKind.PARAMETER }
            ?.toTypedArray<Any>()
            ?: return emptyArray()
    }
}
