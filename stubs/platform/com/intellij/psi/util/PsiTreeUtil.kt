// Stand-in for the IntelliJ Platform: walks over the PSI tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
    @JvmStatic
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? =
        getParentOfType(element, aClass, true)

    @JvmStatic
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? {
        var e = if (strict) element?.parent else element
        while (e != null) {
            if (aClass.isInstance(e)) return aClass.cast(e)
            if (e is PsiFile) return null
            e = e.parent
        }
        return null
    }

    @JvmStatic
    fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> {
        val result = ArrayList<T>()
        var child = element?.firstChild
        while (child != null) {
            if (aClass.isInstance(child)) result.add(aClass.cast(child))
            child = child.nextSibling
        }
        return result
    }

    /** All descendants of the class, in document order; [element] itself is not included. */
    @JvmStatic
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
        val result = ArrayList<T>()
        fun walk(e: PsiElement) {
            var child = e.firstChild
            while (child != null) {
                if (aClass.isInstance(child)) result.add(aClass.cast(child))
                walk(child)
                child = child.nextSibling
            }
        }
        if (element != null) walk(element)
        return result
    }

    /** The first leaf under [element] (the element itself when it has no children). */
    @JvmStatic
    fun firstChild(element: PsiElement): PsiElement {
        var e = element
        while (true) e = e.firstChild ?: return e
    }

    @JvmStatic
    fun lastChild(element: PsiElement): PsiElement {
        var e = element
        while (true) e = e.lastChild ?: return e
    }

    /** The leaf right after [element] in the file, or null at the end of the file. */
    @JvmStatic
    fun nextLeaf(element: PsiElement): PsiElement? {
        var e: PsiElement = element
        while (true) {
            if (e is PsiFile) return null
            val next = e.nextSibling
            if (next != null) return firstChild(next)
            e = e.parent ?: return null
        }
    }

    @JvmStatic
    fun prevLeaf(element: PsiElement): PsiElement? {
        var e: PsiElement = element
        while (true) {
            if (e is PsiFile) return null
            val prev = e.prevSibling
            if (prev != null) return lastChild(prev)
            e = e.parent ?: return null
        }
    }
}
