// Stand-in for the IntelliJ Platform: going to a PSI element opens its file at the element.
package com.intellij.psi.impl

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement

object PsiNavigation {
    @JvmStatic
    fun navigate(element: PsiElement, requestFocus: Boolean) {
        val file = element.containingFile?.virtualFile ?: return
        OpenFileDescriptor(element.project, file, element.textOffset).navigate(requestFocus)
    }
}
