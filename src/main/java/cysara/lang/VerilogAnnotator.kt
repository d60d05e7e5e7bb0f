/*
 * Adds semantic colouring for module names, declared instances, ports, parameters and subroutines.
 * Declarations are coloured by their kind and references by their element type. Plain value
 * references are resolved, and the kind of the declaration they point to picks their colour.
 * Everything else is left to lexical highlighting.
 */
package cysara.lang

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiElement

class VerilogAnnotator : Annotator {

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        // Each branch either yields the colour key applied below or returns early. The module
        // branch marks its own name identifier and returns, because it is not coloured through the
        // shared step.
        val key = when (element) {
            is VerilogModule -> {
                // Colour the module's name identifier directly.
                element.nameIdentifier?.let { mark(holder, it, VerilogColors.MODULE_NAME) }
                return
            }
            is VerilogDeclaration -> when (element.kind) {
                DeclarationKind.INSTANCE -> VerilogColors.INSTANCE_NAME
                DeclarationKind.PORT -> VerilogColors.PORT
                DeclarationKind.PARAMETER -> VerilogColors.PARAMETER
                DeclarationKind.SUBROUTINE -> VerilogColors.SUBROUTINE
                // Other declaration kinds keep the base identifier colour.
                else -> return
            }
            is VerilogReferenceElement -> when (element.node.elementType) {
                VerilogElements.MODULE_REFERENCE -> VerilogColors.MODULE_NAME
                VerilogElements.PORT_REFERENCE -> VerilogColors.PORT
                // A plain value reference is coloured by the kind of declaration it resolves to.
                else -> when ((element.reference.resolve() as? VerilogDeclaration)?.kind) {
                    DeclarationKind.PARAMETER -> VerilogColors.PARAMETER
                    DeclarationKind.SUBROUTINE -> VerilogColors.SUBROUTINE
                    else -> return
                }
            }
            else -> return
        }
        // For declarations only the name identifier is coloured, falling back to the whole element
        // when it has none. References are coloured across their full range.
        mark(holder, (element as? VerilogDeclaration)?.nameIdentifier ?: element, key)
    }

    private fun mark(holder: AnnotationHolder, element: PsiElement, key: TextAttributesKey) {
        // A silent INFORMATION annotation applies text attributes without adding a message or a
        // problem entry.
        holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
            .range(element)
            .textAttributes(key)
            .create()
    }
}
