// Stand-in for the IntelliJ Platform: finds the brace matching the one at an offset, over the tokens of the
// file type's syntax highlighter and its language's PairedBraceMatcher (plugin.xml: lang.braceMatcher).
package com.intellij.codeInsight.highlighting

import com.intellij.lang.BracePair
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensions
import com.intellij.lang.PairedBraceMatcher
import com.intellij.openapi.editor.highlighter.LexerHighlighting
import com.intellij.openapi.fileTypes.SyntaxHighlighter

object BraceMatchingUtil {
    @JvmStatic
    fun matcher(language: Language): PairedBraceMatcher? =
        LanguageExtensions.instances<Any>("com.intellij.lang.braceMatcher", language).filterIsInstance<PairedBraceMatcher>().firstOrNull()

    /**
     * For a brace token starting or ending at [offset], the range of its partner as (start, end), or null when
     * there is no brace there or it has no partner.
     */
    @JvmStatic
    fun findMatch(language: Language, highlighter: SyntaxHighlighter, text: CharSequence, offset: Int): IntRange? {
        val pairs = matcher(language)?.pairs ?: return null
        val tokens = LexerHighlighting.tokens(highlighter, text)
        val index = tokens.indexOfFirst { t -> (t.start == offset || t.end == offset) && pairs.any { it.leftBraceType == t.type || it.rightBraceType == t.type } }
        if (index < 0) return null
        val token = tokens[index]
        val pair: BracePair = pairs.firstOrNull { it.leftBraceType == token.type } ?: pairs.first { it.rightBraceType == token.type }
        val forward = pair.leftBraceType == token.type
        var depth = 0
        val range = if (forward) (index until tokens.size) else (index downTo 0)
        for (i in range) {
            val t = tokens[i]
            if (t.type == (if (forward) pair.leftBraceType else pair.rightBraceType)) depth++
            else if (t.type == (if (forward) pair.rightBraceType else pair.leftBraceType)) {
                depth--
                if (depth == 0) return t.start until t.end
            }
        }
        return null
    }
}
