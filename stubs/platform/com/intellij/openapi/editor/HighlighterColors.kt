// Stand-in for the IntelliJ Platform: colour keys of any text, whatever its language.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

object HighlighterColors {
    @JvmField
    val TEXT: TextAttributesKey = TextAttributesKey.createTextAttributesKey("TEXT", TextAttributes())

    @JvmField
    val BAD_CHARACTER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "BAD_CHARACTER", TextAttributes(foregroundColor = Color.RED, effectColor = Color.RED, effectType = EffectType.WAVE_UNDERSCORE))
}
