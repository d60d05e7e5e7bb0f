// Stand-in for the IntelliJ Platform: where completion was asked for. [position] is the leaf at the caret in a
// copy of the file with a dummy identifier typed at the caret; [originalFile] is the file itself.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class CompletionParameters(
    val position: PsiElement,
    val originalFile: PsiFile,
    val completionType: CompletionType,
    val offset: Int,
    val editor: Editor,
)
