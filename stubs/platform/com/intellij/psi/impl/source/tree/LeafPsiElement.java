// Stand-in for the IntelliJ Platform: the PSI of a token leaf.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.impl.PsiElementBase;

public class LeafPsiElement extends PsiElementBase {
    private final ASTNode node;

    public LeafPsiElement(ASTNode node) { this.node = node; }

    @Override
    public ASTNode getNode() { return node; }

    @Override
    public String toString() { return "PsiElement(" + node.getElementType() + ")"; }
}
