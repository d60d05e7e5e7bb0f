/*
 * Declares the highlighting keys for constraint files, each under its own external name and
 * falling back to a standard language colour, so a scheme that never mentions these keys still
 * shows the tokens styled.
 */
package cysara.cst

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

/** Default scheme colours for the constraint (.cst) file. */
object CstColors {
    /**
     * The quoted names are what a colour scheme stores, so renaming one drops any colour a user
     * saved under it.
     */
    val KEYWORD: TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("CST_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
    val STRING: TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("CST_STRING", DefaultLanguageHighlighterColors.STRING)
    val NUMBER: TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("CST_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
    val COMMENT: TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("CST_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
    val ATTRIBUTE: TextAttributesKey =
        TextAttributesKey.createTextAttributesKey("CST_ATTRIBUTE", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
}
