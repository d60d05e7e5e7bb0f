// Stand-in for the IntelliJ Platform: a visitor over PSI elements.
package com.intellij.psi;

public abstract class PsiElementVisitor {
    public static final PsiElementVisitor EMPTY_VISITOR = new PsiElementVisitor() {
        @Override
        public void visitElement(PsiElement element) { }
    };

    public void visitElement(PsiElement element) { }

    public void visitFile(PsiFile file) { visitElement(file); }

    public void visitComment(PsiComment comment) { visitElement(comment); }

    public void visitWhiteSpace(PsiWhiteSpace space) { visitElement(space); }
}
