// Stand-in for the IntelliJ Platform: one problem an inspection found, on a PSI element.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
    PsiElement getPsiElement();
    String getDescriptionTemplate();
    ProblemHighlightType getHighlightType();
    LocalQuickFix[] getFixes();
}
