// Stand-in for the IntelliJ Platform: the PSI of a node the parser marked as an error.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.impl.PsiElementBase;

public class PsiErrorElementImpl extends PsiElementBase implements PsiErrorElement {
    private final ASTNode node;

    public PsiErrorElementImpl(ASTNode node) { this.node = node; }

    @Override
    public ASTNode getNode() { return node; }

    @Override
    public String getErrorDescription() {
        return node instanceof ErrorTreeElement ? ((ErrorTreeElement) node).getErrorDescription() : "";
    }

    @Override
    public String toString() { return "PsiErrorElement:" + getErrorDescription(); }
}
