/*
 * Adapts PSI elements into structure view nodes: a file node lists its modules and a module node
 * lists selected declarations, each wrapped in this class again. Navigation calls are passed
 * straight to the wrapped element.
 */
package cysara.lang

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.navigation.ItemPresentation
import com.intellij.psi.NavigatablePsiElement

class VerilogStructureElement(
    private val element: NavigatablePsiElement
) : StructureViewTreeElement {
    override fun getValue(): NavigatablePsiElement = element
    override fun navigate(requestFocus: Boolean) = element.navigate(requestFocus)
    override fun canNavigate(): Boolean = element.canNavigate()
    override fun canNavigateToSource(): Boolean = element.canNavigateToSource()

    override fun getPresentation(): ItemPresentation =
        if (element is VerilogFile) {
            element.presentation
                ?: PresentationData(element.name, null, CysaraIcons.Verilog, null)
        } else {
            element.presentation!!
        }

    /**
     * Module children keep only kinds in shown and the first of each kind and name pair, so a name
     * declared twice with one kind appears once; any other element has no children.
     */
    override fun getChildren(): Array<TreeElement> = when (element) {
        is VerilogFile -> element.modules.map(::VerilogStructureElement).toTypedArray()

        is VerilogModule -> element.declarations
            .filter { it.kind in shown }
            .distinctBy { it.kind to it.name }
            .map(::VerilogStructureElement)
            .toTypedArray()

        else -> arrayOf()
    }

    private companion object {
        val shown = setOf(
            DeclarationKind.PARAMETER,
            DeclarationKind.PORT,
            DeclarationKind.SUBROUTINE,
            DeclarationKind.INSTANCE,
            DeclarationKind.TYPE
        )
    }
}
