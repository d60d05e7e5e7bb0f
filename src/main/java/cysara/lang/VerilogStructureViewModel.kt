/*
 * Structure view model rooted at a VerilogStructureElement that wraps the file.
 */
package cysara.lang

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class VerilogStructureViewModel(
    file: PsiFile,
    editor: Editor?
) : StructureViewModelBase(
    file, editor, VerilogStructureElement(file)
), StructureViewModel.ElementInfoProvider {
    override fun isAlwaysShowsPlus(element: StructureViewTreeElement): Boolean = false

    /**
     * Declaration nodes are always leaves, which agrees with getChildren returning none for them.
     */
    override fun isAlwaysLeaf(element: StructureViewTreeElement): Boolean = element.value is VerilogDeclaration

    init {
        // Only modules and declarations are candidates when the view follows the caret.
        withSuitableClasses(VerilogModule::class.java, VerilogDeclaration::class.java)
    }
}
