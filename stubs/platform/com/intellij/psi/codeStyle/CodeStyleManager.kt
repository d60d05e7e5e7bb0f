// Stand-in for the IntelliJ Platform: Reformat Code and the indent of a new line, through the formatting services
// (plugin.xml: formattingService) and line indent providers (lineIndentProvider) registered.
package com.intellij.psi.codeStyle

import com.intellij.application.options.CodeStyle
import com.intellij.formatting.FormattingContext
import com.intellij.formatting.service.AbstractDocumentFormattingService
import com.intellij.formatting.service.FormattingService
import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.lineIndent.LineIndentProvider

class CodeStyleManager private constructor(val project: Project) {
    /** Formats [ranges] of [file] (the whole file when null); false when no service formats it. */
    fun reformatText(file: PsiFile, ranges: Collection<TextRange>? = null): Boolean {
        // Only document formatting services are tried here; the platform also formats a language
        // through its formatting model builder, which this stub never does.
        val service = LanguageExtensions.instances<Any>("com.intellij.formattingService")
            .filterIsInstance<AbstractDocumentFormattingService>().firstOrNull { it.canFormat(file) } ?: return false
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return false
        val whole = TextRange(0, document.textLength)
        val asked = ranges?.toList()?.takeIf { FormattingService.Feature.FORMAT_FRAGMENTS in service.features } ?: listOf(whole)
        service.formatDocument(document, asked, FormattingContext(file, CodeStyle.getSettings(file)), false, false)
        PsiDocumentManager.getInstance(project).commitDocument(document)
        return true
    }

    fun reformat(file: PsiFile): PsiFile {
        reformatText(file)
        return file
    }

    /** The indent of the line at [offset] in [editor], from the first line indent provider for the language. */
    fun getLineIndent(editor: Editor, file: PsiFile, offset: Int): String? =
        LanguageExtensions.instances<Any>("com.intellij.lineIndentProvider").filterIsInstance<LineIndentProvider>()
            .firstOrNull { it.isSuitableFor(file.language) }
            ?.getLineIndent(project, editor, file.language, offset)

    companion object {
        private val instances = java.util.WeakHashMap<Project, CodeStyleManager>()

        @JvmStatic
        fun getInstance(project: Project): CodeStyleManager = synchronized(instances) {
            instances.getOrPut(project) { CodeStyleManager(project) }
        }
    }
}
