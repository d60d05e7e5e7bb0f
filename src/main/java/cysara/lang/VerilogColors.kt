/*
 * Defines the text attribute keys for Verilog highlighting, each registered under its own external
 * name with a general IDE default as its fallback. A color scheme with no entry for a key draws it
 * in the fallback's style, so Verilog text looks like similar tokens in other languages until a
 * user changes it. The object holds no mutable state, and every key is created once, on first
 * access to the object.
 */
package cysara.lang

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

object VerilogColors {
    /**
     * The first argument is the key's external name, which schemes use to store user overrides, so
     * changing the string drops any saved setting for that key.
     */
    val KEYWORD: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    val IDENTIFIER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_IDENTIFIER", DefaultLanguageHighlighterColors.IDENTIFIER)
    val NUMBER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
    val STRING: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_STRING", DefaultLanguageHighlighterColors.STRING)
    val LINE_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
    val BLOCK_COMMENT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT)
    /**
     * The field is named SYSTEM but its external name is VERILOG_SYSTEM_TASK: code refers to the
     * field, while schemes see the string. It falls back to the static method style.
     */
    val SYSTEM: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_SYSTEM_TASK", DefaultLanguageHighlighterColors.STATIC_METHOD)
    val DIRECTIVE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_DIRECTIVE", DefaultLanguageHighlighterColors.METADATA)
    val OPERATOR: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
    val PARENTHESES: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
    val BRACKETS: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)
    val BRACES: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_BRACES", DefaultLanguageHighlighterColors.BRACES)
    val SEMICOLON: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)
    val COMMA: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_COMMA", DefaultLanguageHighlighterColors.COMMA)
    val DOT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_DOT", DefaultLanguageHighlighterColors.DOT)
    /**
     * Unlike the other keys, this one falls back to the platform-wide bad character style instead
     * of a language default.
     */
    val BAD_CHARACTER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_BAD_CHARACTER", HighlighterColors.BAD_CHARACTER)

    /**
     * From here on, declaration roles map onto the closest general default: module names look like
     * class names, instance names like instance fields, ports like parameters, parameters like
     * constants and subroutines like function declarations.
     */
    val MODULE_NAME: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_MODULE_NAME", DefaultLanguageHighlighterColors.CLASS_NAME)
    val INSTANCE_NAME: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_INSTANCE_NAME", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
    val PORT: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_PORT", DefaultLanguageHighlighterColors.PARAMETER)
    val PARAMETER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_PARAMETER", DefaultLanguageHighlighterColors.CONSTANT)
    val SUBROUTINE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
        "VERILOG_SUBROUTINE", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION)
}
