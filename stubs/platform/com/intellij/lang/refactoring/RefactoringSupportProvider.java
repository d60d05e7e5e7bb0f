// Stand-in for the IntelliJ Platform: which refactorings a language allows (plugin.xml: lang.refactoringSupport).
package com.intellij.lang.refactoring;

import com.intellij.psi.PsiElement;

public abstract class RefactoringSupportProvider {
    public boolean isMemberInplaceRenameAvailable(PsiElement element, PsiElement context) { return false; }
}
