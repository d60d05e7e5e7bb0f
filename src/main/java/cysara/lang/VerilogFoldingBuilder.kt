package cysara.lang

import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil

/**
 * Code folding for Verilog/SystemVerilog block structures and
 * multi-line block comments.
 *
 * Folding is computed from keyword nesting in a single forward pass over the
 * leaves: block openers push, block closers pop and produce a region spanning
 * the construct.
 */
class VerilogFoldingBuilder : FoldingBuilderEx() {

    private val openers = VerilogTokens.blockOpeners
    private val closers = VerilogTokens.blockClosers

    // Whether the closer keyword may pair with the given opener keyword.
    private fun closes(open: String, close: String): Boolean =
        VerilogTokens.closesBlock(open, close)

    override fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> {
        val descriptors = mutableListOf<FoldingDescriptor>()
        val stack = ArrayDeque<PsiElement>()

        // Only leaves are visited, so keywords and comments are seen in document order and
        // composite nodes never reach the stack.
        for (leaf in SyntaxTraverser.psiTraverser(root)
            .filter { it.firstChild == null }) {
            val type = leaf.node.elementType
            if (type == VerilogTokens.BLOCK_COMMENT) {
                // A single-line block comment gets no fold and falls through to the keyword check,
                // which it then fails.
                if (leaf.text.contains('\n')) {
                    descriptors.add(FoldingDescriptor(leaf.node, leaf.textRange))
                    continue
                }
            }
            if (type !in VerilogTokens.KEYWORDS) continue
            // The keyword text is taken from the element type's name, so this relies on keyword
            // types being named exactly as their keyword.
            val word = type.toString()
            // `wait fork` and `disable fork` are statements, not block openers.
            if (word == "fork" && prevLeafKeyword(leaf) in setOf("wait", "disable")) continue

            when {
                openers.containsKey(word) -> stack.addLast(leaf)
                // Any `join...` keyword counts as a closer even when it is not listed in closers;
                // pairing is still decided by closes.
                word in closers || word.startsWith("join") -> {
                    // Pop to the nearest opener this closer can pair with.
                    val open = stack.indexOfLast { closes(it.text, word) }
                    if (open >= 0) {
                        val start = stack[open]
                        // Drop any unclosed openers above the match.
                        while (stack.size > open) stack.removeLast()
                        val startOffset = foldStart(start, document)
                        val endOffset = leaf.textRange.startOffset
                        // Empty ranges and regions that would stay on one line are skipped,
                        // because such a fold would hide nothing.
                        if (endOffset > startOffset && document.getLineNumber(startOffset) != document.getLineNumber(endOffset))
                            descriptors.add(FoldingDescriptor(start.node, TextRange(startOffset, endOffset)))
                    }
                }
            }
        }
        return descriptors.toTypedArray()
    }

    /**
     * The text of the previous leaf, skipping whitespace and comments.
     */
    private fun prevLeafKeyword(element: PsiElement): String? {
        var p = PsiTreeUtil.prevLeaf(element)
        while (p != null && (p is PsiWhiteSpace || p is PsiComment)) p = PsiTreeUtil.prevLeaf(p)
        return p?.text
    }

    /**
     * Where the fold should start. For opener-style `begin` / `case` we start
     * at the end of the opener's own line so the header stays visible. For
     * other openers the fold starts after the `;` that ends the declaration
     * so the signature stays visible.
     */
    private fun foldStart(open: PsiElement, document: Document): Int {
        // `fork` and `generate` take the same path as `begin`/`case`: the fold starts at the end
        // of the opener's line.
        if (open.text in setOf("begin", "case", "casex", "casez", "fork", "generate")) {
            return document.getLineEndOffset(document.getLineNumber(open.textRange.endOffset))
        }
        // Walk forward to the first `;` terminating the declaration.
        var leaf: PsiElement? = open
        // The scan can run past the end of the block; if no `;` is found, the fold starts right
        // after the opener.
        while (leaf != null && leaf.node.elementType != VerilogTokens.SEMICOLON) {
            leaf = PsiTreeUtil.nextLeaf(leaf)
        }
        return leaf?.textRange?.endOffset ?: open.textRange.endOffset
    }

    override fun getPlaceholderText(node: ASTNode): String =
        if (node.elementType == VerilogTokens.BLOCK_COMMENT) "/*...*/" else "..."

    /**
     * No fold is collapsed on open, so block comments and bodies stay visible until the user folds
     * them.
     */
    override fun isCollapsedByDefault(node: ASTNode): Boolean = false
}
