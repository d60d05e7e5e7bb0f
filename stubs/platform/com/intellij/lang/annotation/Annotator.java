// Stand-in for the IntelliJ Platform: annotates PSI elements one by one (plugin.xml: annotator).
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;

public interface Annotator {
    void annotate(PsiElement element, AnnotationHolder holder);
}
