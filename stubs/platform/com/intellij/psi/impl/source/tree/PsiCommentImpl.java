// Stand-in for the IntelliJ Platform: the PSI of a comment leaf.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElementVisitor;

public class PsiCommentImpl extends LeafPsiElement implements PsiComment {
    public PsiCommentImpl(ASTNode node) { super(node); }

    @Override
    public void accept(PsiElementVisitor visitor) { visitor.visitComment(this); }

    @Override
    public String toString() { return "PsiComment(" + getNode().getElementType() + ")"; }
}
