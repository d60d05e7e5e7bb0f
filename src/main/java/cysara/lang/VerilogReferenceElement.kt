/*
 * Wraps a reference node from the parse tree as a PSI element whose single reference is chosen by
 * the node's element type.
 */
package cysara.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiReference

class VerilogReferenceElement(
    node: ASTNode
) : ASTWrapperPsiElement(node) {
    override fun getReference(): PsiReference {
        val el = node.elementType
        // Any element type other than a module or port reference gets a LocalReference.
        return when {
            el == VerilogElements.MODULE_REFERENCE -> ModuleReference(this)
            el == VerilogElements.PORT_REFERENCE -> PortReference(this)
            else -> LocalReference(this)
        }
    }

    override fun getReferences(): Array<PsiReference> =
        arrayOf(reference)

    override fun toString(): String = "VerilogReference(${node.elementType}: $text)"
}
