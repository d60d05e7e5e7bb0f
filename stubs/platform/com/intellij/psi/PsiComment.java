// Stand-in for the IntelliJ Platform: a comment leaf.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
