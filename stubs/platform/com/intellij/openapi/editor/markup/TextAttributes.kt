// Stand-in for the IntelliJ Platform: the colours and font style of a piece of text.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

/**
 * Read-only here, unlike the platform's class, which has setters.
 */
class TextAttributes(
    val foregroundColor: Color? = null,
    val backgroundColor: Color? = null,
    val effectColor: Color? = null,
    val effectType: EffectType? = null,
    /** Font.PLAIN, Font.BOLD, Font.ITALIC or both. */
    val fontType: Int = Font.PLAIN,
) {
    override fun toString(): String = "TextAttributes(fg=$foregroundColor, bg=$backgroundColor, effect=$effectType, font=$fontType)"
}

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, STRIKEOUT, BOLD_DOTTED_LINE }
