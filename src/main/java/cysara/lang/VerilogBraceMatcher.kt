/*
 * Supplies the editor's brace pairs: three punctuation pairs, then one structural pair per entry
 * of VerilogTokens.blockPairs. Pairing is allowed before any token type, and a construct is taken
 * to start at its opening brace's offset.
 */
package cysara.lang

import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

/**
 * Matches both the punctuation pairs `()`, `[]`, `{}` and the block keyword pairs
 * driven by [VerilogTokens.blockPairs]. Keyword pairs are structural.
 */
class VerilogBraceMatcher : PairedBraceMatcher {

    /**
     * The punctuation pairs pass false for the structural flag and the keyword pairs pass true.
     * Each blockPairs entry (open, close) becomes BracePair(kw(open), kw(close), true), so the
     * array length is three plus the number of entries.
     */
    private val pairs: Array<BracePair> = arrayOf(
        BracePair(VerilogTokens.LPAREN, VerilogTokens.RPAREN, false),
        BracePair(VerilogTokens.LBRACKET, VerilogTokens.RBRACKET, false),
        BracePair(VerilogTokens.LBRACE, VerilogTokens.RBRACE, false),
    ) + VerilogTokens.blockPairs.map { (open, close) ->
        BracePair(VerilogTokens.kw(open), VerilogTokens.kw(close), true)
    }

    override fun getPairs(): Array<BracePair> = pairs

    override fun isPairedBracesAllowedBeforeType(
        lbraceType: IElementType,
        contextType: IElementType?,
    ): Boolean = true

    override fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int = openingBraceOffset
}
