// Stand-in for the IntelliJ Platform: the plain PSI element over a composite AST node.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class ASTWrapperPsiElement extends PsiElementBase {
    private final ASTNode myNode;

    public ASTWrapperPsiElement(ASTNode node) { myNode = node; }

    @Override
    public ASTNode getNode() { return myNode; }

    protected PsiElement findChildByType(IElementType type) {
        ASTNode child = myNode.findChildByType(type);
        return child == null ? null : child.getPsi();
    }

    protected PsiElement findChildByType(TokenSet types) {
        ASTNode child = myNode.findChildByType(types);
        return child == null ? null : child.getPsi();
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "(" + myNode.getElementType() + ")"; }
}
