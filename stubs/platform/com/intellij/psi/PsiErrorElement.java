// Stand-in for the IntelliJ Platform: a node the parser marked as an error.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
    String getErrorDescription();
}
