/*
 * Helpers for inspections: collecting the leaves under an element that carry meaning, and testing
 * whether an element is a keyword token with given text.
 */
package cysara.lang

import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.psi.util.PsiTreeUtil

/** Significant (non-whitespace, non-comment) leaves under [element]. */
fun significantLeaves(element: PsiElement): List<PsiElement> {
    val result = mutableListOf<PsiElement>()
    var leaf: PsiElement? = PsiTreeUtil.firstChild(element)
    val end = element.textRange.endOffset
    // nextLeaf keeps walking past the element's own subtree, so the end offset check is what stops
    // the walk at the element's end.
    while (leaf != null && leaf.textRange.startOffset < end) {
        val type = leaf.node.elementType
        if (leaf.firstChild == null && type != TokenType.WHITE_SPACE
            && type !in VerilogTokens.COMMENTS && leaf.textLength > 0
        ) {
            result.add(leaf)
        }
        leaf = PsiTreeUtil.nextLeaf(leaf)
    }
    return result
}

/**
 * With no names given this is always false.
 */
internal fun PsiElement.isKeyword(vararg names: String): Boolean =
    node.elementType in VerilogTokens.KEYWORDS && text in names
