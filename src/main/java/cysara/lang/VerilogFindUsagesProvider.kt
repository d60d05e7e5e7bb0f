/*
 * Supplies find-usages support for modules and declarations: a lexer-based word scanner for
 * indexing, plus the type and name texts shown for each element.
 */
package cysara.lang

import com.intellij.lang.cacheBuilder.DefaultWordsScanner
import com.intellij.lang.findUsages.FindUsagesProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

class VerilogFindUsagesProvider : FindUsagesProvider {
    override fun getWordsScanner() = DefaultWordsScanner(
        VerilogLexer(),
        VerilogTokens.IDENTIFIERS,
        VerilogTokens.COMMENTS,
        VerilogTokens.STRINGS,
    )

    override fun canFindUsagesFor(element: PsiElement) = element is VerilogModule
        || element is VerilogDeclaration

    override fun getHelpId(element: PsiElement): String? = null

    /**
     * Modules report their keyword, declarations their kind in lower case, so PORT gives 'port'.
     */
    override fun getType(element: PsiElement) = when (element) {
        is VerilogModule -> element.keyword
        is VerilogDeclaration -> element.kind.name.lowercase()
        else -> ""
    }

    /**
     * Falls back to an empty string for unnamed elements or a null name.
     */
    override fun getDescriptiveName(element: PsiElement) = (element as? PsiNamedElement)?.name
        ?: ""

    override fun getNodeText(element: PsiElement, useFullName: Boolean) = getDescriptiveName(element)
}
