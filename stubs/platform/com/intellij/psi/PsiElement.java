// Stand-in for the IntelliJ Platform: an element of the PSI tree, built over an AST node.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;
import javax.swing.Icon;

/**
 * Unlike the platform's PsiElement, this extends neither UserDataHolder nor Iconable, so elements
 * carry no user data.
 */
public interface PsiElement {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    Project getProject();
    Language getLanguage();
    PsiManager getManager();
    ASTNode getNode();
    PsiElement getParent();
    PsiElement[] getChildren();
    PsiElement getFirstChild();
    PsiElement getLastChild();
    PsiElement getNextSibling();
    PsiElement getPrevSibling();
    PsiFile getContainingFile();
    TextRange getTextRange();
    int getStartOffsetInParent();
    int getTextLength();
    int getTextOffset();
    String getText();
    boolean textMatches(CharSequence text);
    PsiElement findElementAt(int offset);
    PsiReference getReference();
    PsiReference[] getReferences();
    SearchScope getUseScope();
    boolean isValid();
    void accept(PsiElementVisitor visitor);
    void acceptChildren(PsiElementVisitor visitor);
    PsiElement replace(PsiElement newElement) throws IncorrectOperationException;
    void delete() throws IncorrectOperationException;
    Icon getIcon(int flags);
}
