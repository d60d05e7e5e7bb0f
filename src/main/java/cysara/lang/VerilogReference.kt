/*
 * References always cover their element's whole text and hold one segment; renaming swaps the
 * identifier token in place.
 */
package cysara.lang

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase

/** Shared single-segment reference behavior for all parser reference kinds. */
abstract class VerilogReference(element: VerilogReferenceElement) :
    PsiReferenceBase<VerilogReferenceElement>(element, TextRange(0, element.textLength)) {
    override fun handleElementRename(newElementName: String): PsiElement {
        // The first IDENTIFIER child is replaced with a fresh token; with no such child nothing
        // changes, and the same element is returned either way.
        element.node.findChildByType(VerilogTokens.IDENTIFIER)?.psi?.replace(VerilogElementFactory.identifier(element.project, newElementName))
        return element
    }
}
