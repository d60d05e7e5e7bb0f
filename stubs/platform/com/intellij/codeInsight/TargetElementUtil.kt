// Stand-in for the IntelliJ Platform: the element the caret stands for: a declaration at its name, or what
// the reference at the caret resolves to.
package com.intellij.codeInsight

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference

object TargetElementUtil {
    /** The reference at [offset] of [file], if any. */
    @JvmStatic
    fun findReference(file: PsiFile, offset: Int): PsiReference? {
        for (at in listOf(offset, offset - 1)) {
            var element: PsiElement? = file.findElementAt(at) ?: continue
            while (element != null && element !is PsiFile) {
                val start = element.textRange.startOffset
                element.references.firstOrNull { it.rangeInElement.shiftRight(start).containsOffset(offset) }?.let { return it }
                element = element.parent
            }
        }
        return null
    }

    /** The named element declared at [offset] (the caret on its name), if any. */
    @JvmStatic
    fun findDeclaration(file: PsiFile, offset: Int): PsiNameIdentifierOwner? {
        for (at in listOf(offset, offset - 1)) {
            val leaf = file.findElementAt(at) ?: continue
            var element: PsiElement? = leaf
            while (element != null && element !is PsiFile) {
                if (element is PsiNameIdentifierOwner && element.nameIdentifier?.textRange?.containsOffset(offset) == true) return element
                element = element.parent
            }
        }
        return null
    }

    /** What the caret at [offset] stands for: the declaration under it, else the target of its reference. */
    @JvmStatic
    fun findTargetElement(file: PsiFile, offset: Int): PsiElement? =
        findDeclaration(file, offset) ?: findReference(file, offset)?.resolve()
}
