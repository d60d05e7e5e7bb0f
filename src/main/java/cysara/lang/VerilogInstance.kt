package cysara.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.psi.util.PsiTreeUtil

/**
 * An inline module instantiation:
 *   core core_inst( .clk(clk), .d(d), ... );
 */
class VerilogInstance(node: ASTNode) : ASTWrapperPsiElement(node) {

    val moduleReference: VerilogReferenceElement?
        get() = findChildByType(VerilogElements.MODULE_REFERENCE) as? VerilogReferenceElement
    /**
     * Null when there is no module reference child; the name is the reference's raw text.
     */
    val moduleName: String? get() = moduleReference?.text

    /** Instance names declared by this instantiation statement. */
    val names: List<VerilogDeclaration>
        get() = PsiTreeUtil.getChildrenOfTypeAsList(this, VerilogDeclaration::class.java)

    /** Resolves [moduleReference] to its module definition, if any. */
    fun target(): VerilogModule? =
        moduleReference?.reference?.resolve() as? VerilogModule
}
