/*
 * PSI root of a Verilog file, exposing its modules.
 */
package cysara.lang

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.psi.FileViewProvider
import com.intellij.psi.util.PsiTreeUtil

class VerilogFile(
    viewProvider: FileViewProvider
) : PsiFileBase(viewProvider, VerilogLanguage) {

    override fun getFileType() = VerilogFileType

    override fun toString() = "Verilog File"

    /**
     * Lists only direct children of the file, and is empty when there are none.
     */
    val modules: List<VerilogModule>
        get() = PsiTreeUtil.getChildrenOfTypeAsList(this, VerilogModule::class.java)
}
