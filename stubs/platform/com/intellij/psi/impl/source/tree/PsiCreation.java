// Stand-in for the IntelliJ Platform: picks the PSI class for an AST node.
package com.intellij.psi.impl.source.tree;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

final class PsiCreation {
    private PsiCreation() { }

    static PsiElement create(TreeElement node, ParserDefinition definition) {
        if (node.isLeaf()) {
            if (node.getElementType() == TokenType.WHITE_SPACE
                    || definition != null && definition.getWhitespaceTokens().contains(node.getElementType())) {
                return new PsiWhiteSpaceImpl(node);
            }
            if (definition != null && definition.getCommentTokens().contains(node.getElementType())) {
                return new PsiCommentImpl(node);
            }
            return new LeafPsiElement(node);
        }
        if (node.getElementType() == TokenType.ERROR_ELEMENT) return new PsiErrorElementImpl(node);
        if (definition != null) return definition.createElement(node);
        return new ASTWrapperPsiElement(node);
    }

    /**
     * A detached node gets no parser definition here, so comment leaves become plain leaves and
     * composites become ASTWrapperPsiElement. The IntelliJ Platform instead looks the definition
     * up from the element type's language.
     */
    static PsiElement createDetached(TreeElement node) {
        return create(node, null);
    }
}
