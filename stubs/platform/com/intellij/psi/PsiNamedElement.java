// Stand-in for the IntelliJ Platform: a PSI element with a name that can be changed.
package com.intellij.psi;

import com.intellij.util.IncorrectOperationException;

public interface PsiNamedElement extends PsiElement {
    String getName();
    PsiElement setName(String name) throws IncorrectOperationException;
}
