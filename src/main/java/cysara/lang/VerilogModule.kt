/*
 * PSI element for a Verilog module. Each property searches the module's whole subtree again on
 * every access instead of caching. Ports and lookups by name filter declarations.
 */
package cysara.lang

import com.intellij.lang.ASTNode
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon

class VerilogModule(node: ASTNode) : VerilogNamedElement(node) {
    /** All declarations found anywhere inside this module. */
    val declarations: List<VerilogDeclaration>
        get() = PsiTreeUtil.findChildrenOfType(this, VerilogDeclaration::class.java).toList()

    /**
     * Nested instances at any depth are included, not only direct children.
     */
    val instances: List<VerilogInstance>
        get() = PsiTreeUtil.findChildrenOfType(this, VerilogInstance::class.java).toList()

    val ports: List<VerilogDeclaration>
        get() = declarations.filter { it.kind == DeclarationKind.PORT }

    val portNames: List<String>
        get() = ports.mapNotNull { it.name }.distinct()

    fun declaration(name: String, kinds: Set<DeclarationKind> = DeclarationKind.entries.toSet()): VerilogDeclaration? =
        declarations.firstOrNull { it.name == name && it.kind in kinds }

    /**
     * Uses the first child's text as written and falls back to "module" when the node has no
     * children.
     */
    val keyword: String get() = node.firstChildNode?.text ?: "module"

    override fun getIcon(): Icon = CysaraIcons.Module
    override fun getLocation(): String? = containingFile?.name
    override fun toString(): String = "VerilogModule($name)"
}
