// Stand-in for the IntelliJ Platform: the language-neutral colour keys, with the default scheme's colours.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

object DefaultLanguageHighlighterColors {
    private fun key(name: String, fg: Color?, font: Int = Font.PLAIN) =
        TextAttributesKey.createTextAttributesKey("DEFAULT_$name", TextAttributes(foregroundColor = fg, fontType = font))

    private fun key(name: String, fallback: TextAttributesKey) =
        TextAttributesKey.createTextAttributesKey("DEFAULT_$name", fallback)

    /**
     * Every key but LOCAL_VARIABLE is a base key with colours set in code; in the IntelliJ
     * Platform, IDENTIFIER falls back to HighlighterColors.TEXT, and keys such as PARAMETER fall
     * back to IDENTIFIER.
     */
    @JvmField val IDENTIFIER = key("IDENTIFIER", null)
    @JvmField val NUMBER = key("NUMBER", Color(0x17, 0x50, 0xEB))
    @JvmField val KEYWORD = key("KEYWORD", Color(0x00, 0x33, 0xB3), Font.BOLD)
    @JvmField val STRING = key("STRING", Color(0x06, 0x7D, 0x17))
    @JvmField val LINE_COMMENT = key("LINE_COMMENT", Color(0x8C, 0x8C, 0x8C), Font.ITALIC)
    @JvmField val BLOCK_COMMENT = key("BLOCK_COMMENT", Color(0x8C, 0x8C, 0x8C), Font.ITALIC)
    @JvmField val OPERATION_SIGN = key("OPERATION_SIGN", null)
    @JvmField val BRACES = key("BRACES", null)
    @JvmField val DOT = key("DOT", null)
    @JvmField val SEMICOLON = key("SEMICOLON", null)
    @JvmField val COMMA = key("COMMA", null)
    @JvmField val PARENTHESES = key("PARENTHESES", null)
    @JvmField val BRACKETS = key("BRACKETS", null)
    @JvmField val CONSTANT = key("CONSTANT", Color(0x87, 0x10, 0x94), Font.ITALIC)
    @JvmField val CLASS_NAME = key("CLASS_NAME", Color(0x00, 0x62, 0x7A))
    @JvmField val INSTANCE_FIELD = key("INSTANCE_FIELD", Color(0x87, 0x10, 0x94))
    @JvmField val PARAMETER = key("PARAMETER", Color(0x40, 0x40, 0x40))
    @JvmField val FUNCTION_DECLARATION = key("FUNCTION_DECLARATION", Color(0x00, 0x62, 0x7A))
    @JvmField val STATIC_METHOD = key("STATIC_METHOD", Color(0x00, 0x62, 0x7A), Font.ITALIC)
    @JvmField val METADATA = key("METADATA", Color(0x9E, 0x88, 0x0D))
    @JvmField val LOCAL_VARIABLE = key("LOCAL_VARIABLE", IDENTIFIER)
}
