// Stand-in for the IntelliJ Platform: a reference from a range of an element to what it names.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;

public interface PsiReference {
    PsiReference[] EMPTY_ARRAY = new PsiReference[0];

    PsiElement getElement();
    TextRange getRangeInElement();
    PsiElement resolve();
    String getCanonicalText();
    PsiElement handleElementRename(String newElementName) throws IncorrectOperationException;
    boolean isReferenceTo(PsiElement element);
    Object[] getVariants();
    boolean isSoft();
}
