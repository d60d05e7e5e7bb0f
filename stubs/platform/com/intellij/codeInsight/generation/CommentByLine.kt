// Stand-in for the IntelliJ Platform: Comment with Line Comment: comments out the lines, or uncomments them
// when all of them are commented, with the language's Commenter (plugin.xml: lang.commenter).
package com.intellij.codeInsight.generation

import com.intellij.lang.Commenter
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.editor.Document

object CommentByLine {
    @JvmStatic
    fun commenter(language: Language): Commenter? =
        LanguageExtensions.instances<Any>("com.intellij.lang.commenter", language).filterIsInstance<Commenter>().firstOrNull()

    @JvmStatic
    fun toggle(document: Document, language: Language, startLine: Int, endLine: Int): Boolean {
        val prefix = commenter(language)?.lineCommentPrefix ?: return false
        val lines = (startLine..endLine).map { document.getLineStartOffset(it) to document.getLineEndOffset(it) }
        val texts = lines.map { (s, e) -> document.charsSequence.subSequence(s, e).toString() }
        val uncomment = texts.filter { it.isNotBlank() }.all { it.trimStart().startsWith(prefix) }
        for (i in lines.indices.reversed()) {
            val (start, _) = lines[i]
            val text = texts[i]
            if (uncomment) {
                val at = text.indexOf(prefix)
                if (at >= 0) {
                    val extra = if (text.startsWith(" ", at + prefix.length)) 1 else 0
                    document.deleteString(start + at, start + at + prefix.length + extra)
                }
            } else {
                // Always at column 0 with one space here; the platform takes both from the
                // language's code style.
                document.insertString(start, "$prefix ")
            }
        }
        return true
    }
}
