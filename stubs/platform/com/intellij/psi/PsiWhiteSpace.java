// Stand-in for the IntelliJ Platform: a white-space leaf.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
