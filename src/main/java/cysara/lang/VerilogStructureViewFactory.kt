/*
 * Supplies the structure view for a Verilog file through a tree-based builder whose model is
 * VerilogStructureViewModel.
 */
package cysara.lang

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

class VerilogStructureViewFactory: PsiStructureViewFactory {
    override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder {
        return object : TreeBasedStructureViewBuilder() {
            /**
             * The file's root node is hidden, so its modules appear as the top-level entries.
             */
            override fun isRootNodeShown(): Boolean = false
            override fun createStructureViewModel(editor: Editor?): StructureViewModel = VerilogStructureViewModel(psiFile, editor);
        }
    }
}
