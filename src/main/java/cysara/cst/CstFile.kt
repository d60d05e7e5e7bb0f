/*
 * Wraps a constraint document as a PSI file tied to CstLanguage that reports CstFileType.
 */
package cysara.cst

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.psi.FileViewProvider

class CstFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, CstLanguage) {
    override fun getFileType(): CstFileType = CstFileType
}
