/*
 * Colors Verilog tokens in the editor: each token type is mapped to one color key from
 * VerilogColors, and pack turns that key into the attribute array, with null or unmatched types
 * giving an empty result.
 */
package cysara.lang

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class VerilogSyntaxHighlighter : SyntaxHighlighterBase() {
    /**
     * A fresh lexer is built on each call, so no lexer state is shared between highlighting
     * passes.
     */
    override fun getHighlightingLexer(): VerilogLexer = VerilogLexer()

    override fun getTokenHighlights(type: IElementType?): Array<TextAttributesKey?> = pack(
        when {
            type == null -> null
            // The keyword set is checked before the single-type cases, so a type that is in
            // KEYWORDS and also matched below gets the keyword color.
            VerilogTokens.KEYWORDS.contains(type) -> VerilogColors.KEYWORD

            type == VerilogTokens.NUMBER -> VerilogColors.NUMBER
            type == VerilogTokens.STRING -> VerilogColors.STRING

            type == VerilogTokens.LINE_COMMENT -> VerilogColors.LINE_COMMENT
            type == VerilogTokens.BLOCK_COMMENT -> VerilogColors.BLOCK_COMMENT

            type == VerilogTokens.SYSTEM_IDENTIFIER -> VerilogColors.SYSTEM
            type == VerilogTokens.DIRECTIVE -> VerilogColors.DIRECTIVE

            type == VerilogTokens.IDENTIFIER -> VerilogColors.IDENTIFIER

            type == VerilogTokens.LPAREN || type == VerilogTokens.RPAREN -> VerilogColors.PARENTHESES
            type == VerilogTokens.LBRACKET || type == VerilogTokens.RBRACKET -> VerilogColors.BRACKETS
            type == VerilogTokens.LBRACE || type == VerilogTokens.RBRACE -> VerilogColors.BRACES

            type == VerilogTokens.SEMICOLON -> VerilogColors.SEMICOLON
            type == VerilogTokens.COMMA -> VerilogColors.COMMA
            type == VerilogTokens.DOT -> VerilogColors.DOT

            // Equals, hash, at, colon and scope tokens share the general operator color.
            type == VerilogTokens.OPERATOR ||
                    type == VerilogTokens.EQ ||
                    type == VerilogTokens.HASH ||
                    type == VerilogTokens.AT ||
                    type == VerilogTokens.COLON ||
                    type == VerilogTokens.SCOPE -> VerilogColors.OPERATOR

            type == VerilogTokens.BAD_CHARACTER -> VerilogColors.BAD_CHARACTER

            else -> null
        }
    )
}
