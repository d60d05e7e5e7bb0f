/*
 * Base for Verilog PSI elements whose name is their first IDENTIFIER child. The name, navigation
 * offset, rename and presentation all derive from that token, while subclasses supply the icon and
 * location text.
 */
package cysara.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.util.IncorrectOperationException

import javax.swing.Icon

abstract class VerilogNamedElement(node: ASTNode) : ASTWrapperPsiElement(node), PsiNameIdentifierOwner {
    override fun getNameIdentifier(): PsiElement? =
        node.findChildByType(VerilogTokens.IDENTIFIER)?.psi

    override fun getName(): String? = nameIdentifier?.text

    /**
     * Moves navigation onto the name token, falling back to the element's start when there is no
     * identifier.
     */
    override fun getTextOffset(): Int = nameIdentifier?.textOffset ?: super.getTextOffset()

    override fun setName(name: String): PsiElement {
        // Renaming swaps only the identifier token for a freshly built one and fails when there is
        // none to replace.
        val identifier = nameIdentifier ?: throw IncorrectOperationException("no name")
        identifier.replace(VerilogElementFactory.identifier(project, name))
        return this
    }

    abstract fun getIcon(): Icon
    abstract fun getLocation(): String?

    override fun getPresentation(): ItemPresentation = object : ItemPresentation {
        override fun getPresentableText(): String? = name
        override fun getLocationString(): String? = getLocation()
        override fun getIcon(unused: Boolean): Icon = this@VerilogNamedElement.getIcon()
    }

    override fun getIcon(flags: Int): Icon = getIcon()
}
