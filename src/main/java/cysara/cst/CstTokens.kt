/*
 * Defines the constraint token types and keyword sets used by the statement parser, highlighter
 * and annotator.
 */
package cysara.cst

import com.intellij.psi.tree.TokenSet

object CstTokens {
    val COMMENT = CstTokenType("COMMENT")
    val KEYWORD = CstTokenType("KEYWORD")
    val STRING = CstTokenType("STRING")
    val NUMBER = CstTokenType("NUMBER")
    val IDENTIFIER = CstTokenType("IDENTIFIER")
    val EQ = CstTokenType("=")
    val SEMICOLON = CstTokenType(";")
    val COMMENTS = TokenSet.create(COMMENT)
    val STRINGS = TokenSet.create(STRING)
    val keywords = setOf("IO_LOC", "IO_PORT", "CLOCK_LOC", "INS_LOC", "GROUP", "INS_RELOC", "USE_BUFG", "VREF_DRIVER")
    /**
     * Statements with these keywords name a port, so they are checked against the top module's
     * ports.
     */
    val portStatements = setOf("IO_LOC", "IO_PORT", "CLOCK_LOC")
}
