// Stand-in for the IntelliJ Platform: a named element whose name is one identifier element.
package com.intellij.psi;

public interface PsiNameIdentifierOwner extends PsiNamedElement {
    PsiElement getNameIdentifier();
}
