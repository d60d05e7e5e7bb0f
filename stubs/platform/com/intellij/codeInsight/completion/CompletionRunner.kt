// Stand-in for the IntelliJ Platform: basic completion at a caret. A copy of the file with a dummy identifier
// typed at the caret is parsed; the contributors of the language (plugin.xml: completion.contributor) and the
// variants of the reference at the caret fill the list, filtered by the prefix before the caret.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiNamedElement

object CompletionRunner {
    const val DUMMY_IDENTIFIER = "IntellijIdeaRulezzz "

    /** The items, best first; [prefix] is the word before the caret, [prefixOf] what each item replaces. */
    class Result(val prefix: String, val items: List<LookupElement>, private val prefixes: Map<LookupElement, String>) {
        fun prefixOf(item: LookupElement): String = prefixes[item] ?: prefix
    }

    /** The word being typed before [offset]: letters, digits, `_` and `$`, as the platform takes it. */
    @JvmStatic
    fun prefix(text: CharSequence, offset: Int): String {
        var start = offset
        while (start > 0 && (text[start - 1].isLetterOrDigit() || text[start - 1] in "_$")) start--
        return text.subSequence(start, offset).toString()
    }

    @JvmStatic
    fun complete(file: PsiFile, editor: Editor, offset: Int): Result {
        val text = editor.document.charsSequence
        val prefix = prefix(text, offset)
        val copyText = text.subSequence(0, offset).toString() + DUMMY_IDENTIFIER + text.subSequence(offset, text.length)
        val copy = PsiFileFactory.getInstance(file.project).createFileFromText(file.name, file.fileType, copyText)
        val position = copy.findElementAt(offset) ?: copy
        val parameters = CompletionParameters(position, file, CompletionType.BASIC, offset, editor)
        val result = CompletionResultSet(prefix)
        for (contributor in LanguageExtensions.instances<Any>("com.intellij.completion.contributor", file.language).filterIsInstance<CompletionContributor>()) {
            if (result.isStopped()) break
            contributor.fillCompletionVariants(parameters, result)
        }
        if (!result.isStopped()) referenceVariants(position, offset).forEach(result::addElement)
        val seen = HashSet<String>()
        val items = result.items
            .sortedByDescending { (it as? PrioritizedLookupElement)?.priority ?: 0.0 }
            .filter { seen.add(it.lookupString) }
        return Result(prefix, items, items.associateWith { result.prefixOf(it) })
    }

    private fun referenceVariants(position: PsiElement, offset: Int): List<LookupElement> {
        var element: PsiElement? = position
        while (element != null && element !is PsiFile) {
            val reference = element.references.firstOrNull()
            if (reference != null) {
                return reference.variants.mapNotNull { variant ->
                    when (variant) {
                        is LookupElement -> variant
                        is PsiNamedElement -> variant.name?.let { LookupElementBuilder.create(variant, it).withIcon(variant.getIcon(0)) }
                        else -> LookupElementBuilder.create(variant.toString())
                    }
                }
            }
            element = element.parent
        }
        return emptyList()
    }

    /** Puts [item] in place of its prefix ([Result.prefixOf]) before [offset]; the caret offset after it. */
    @JvmStatic
    fun insert(document: Document, offset: Int, prefix: String, item: LookupElement): Int {
        document.replaceString(offset - prefix.length, offset, item.lookupString)
        return offset - prefix.length + item.lookupString.length
    }
}
