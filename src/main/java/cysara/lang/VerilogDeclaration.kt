/*
 * Wraps a declaration node and derives editor details from it: the kind from the node's element
 * type, the enclosing module from the nearest VerilogModule ancestor, and a signature from the
 * text before the name, which also serves as the location of non-instance kinds.
 */
package cysara.lang

import com.intellij.icons.AllIcons
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiComment
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.PsiTreeUtil

class VerilogDeclaration(node: ASTNode) : VerilogNamedElement(node) {
    /**
     * Throws when the element type is not a declaration type, since kindOf then returns null.
     */
    val kind: DeclarationKind
        get() = VerilogElements.kindOf(node.elementType)!!

    val module: VerilogModule?
        get() = PsiTreeUtil.getParentOfType(this, VerilogModule::class.java)

    override fun getIcon() = when (kind) {
        DeclarationKind.PORT -> AllIcons.Nodes.Parameter
        DeclarationKind.PARAMETER -> AllIcons.Nodes.Constant
        DeclarationKind.INSTANCE -> CysaraIcons.Module
        DeclarationKind.SUBROUTINE -> AllIcons.Nodes.Function
        DeclarationKind.TYPE -> AllIcons.Nodes.Type
        else -> AllIcons.Nodes.Variable
    }

    /**
     * Text of the siblings before the name, back to the previous ';', ',' or '(',
     * comments left out and whitespace collapsed (e.g. 'parameter int').
     */
    val signature: String
        get() {
            // Yields the nearest sibling first, hence the later reversal; 'input  wire\n' ends up
            // as 'input wire'.
            return generateSequence(prevSibling) {
                it.prevSibling
            }
                .takeWhile {
                    it.node.elementType != VerilogTokens.SEMICOLON
                        && it.node.elementType != VerilogTokens.COMMA
                        && it.node.elementType != VerilogTokens.LPAREN
                }
                .filterNot { it is PsiComment }
                .toList().reversed().joinToString("") {
                    it.text
                }
                .replace(Regex("""\s+"""), " ").trim()
        }

    override fun getLocation(): String? {
        // Instances show the instantiated module's name, or null when the parent is not a
        // VerilogInstance.
        return if (kind == DeclarationKind.INSTANCE) {
            val instance = this.parent
            when (instance) {
                is VerilogInstance -> instance.moduleName
                else -> null
            }
        } else {
            signature.ifEmpty { null }
        }
    }

    override fun getUseScope(): SearchScope {
        return if (this.kind == DeclarationKind.PORT || this.kind == DeclarationKind.PARAMETER) {
            super.getUseScope()
        } else {
            // Other kinds are searched only inside the enclosing module, or the whole file when
            // outside any module.
            LocalSearchScope(module ?: containingFile)
        }
    }

    override fun toString() = "VerilogDeclaration($kind $name)"
}
