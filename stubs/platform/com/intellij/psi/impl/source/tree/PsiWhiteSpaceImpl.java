// Stand-in for the IntelliJ Platform: the PSI of a white-space leaf.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;

public class PsiWhiteSpaceImpl extends LeafPsiElement implements PsiWhiteSpace {
    public PsiWhiteSpaceImpl(ASTNode node) { super(node); }

    @Override
    public void accept(PsiElementVisitor visitor) { visitor.visitWhiteSpace(this); }

    @Override
    public String toString() { return "PsiWhiteSpace"; }
}
