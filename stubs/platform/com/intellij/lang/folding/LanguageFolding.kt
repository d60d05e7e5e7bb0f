// Stand-in for the IntelliJ Platform: the folding regions of a file from its language's folding builders.
package com.intellij.lang.folding

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

object LanguageFolding {
    @JvmStatic
    fun builders(file: PsiFile): List<FoldingBuilder> =
        LanguageExtensions.forLanguage("com.intellij.lang.foldingBuilder", file.language)
            .filter { it.language != null }.mapNotNull { it.instance as? FoldingBuilder }

    /** The regions, each with its placeholder and whether it starts folded. */
    class Region(val descriptor: FoldingDescriptor, val placeholder: String, val collapsedByDefault: Boolean)

    @JvmStatic
    fun buildFoldingRegions(file: PsiFile, document: Document, quick: Boolean = false): List<Region> =
        builders(file).flatMap { builder ->
            val descriptors = (builder as? FoldingBuilderEx)?.buildFoldRegions(file, document, quick).orEmpty()
            descriptors.map { Region(it, builder.getPlaceholderText(it.element) ?: "...", builder.isCollapsedByDefault(it.element)) }
        }.sortedBy { it.descriptor.range.startOffset }
}
