// Stand-in for the IntelliJ Platform: what a formatting run works on.
package com.intellij.formatting

import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings

class FormattingContext(
    val containingFile: PsiFile,
    val codeStyleSettings: CodeStyleSettings,
) {
    val project get() = containingFile.project
}
