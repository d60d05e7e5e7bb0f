// Stand-in for the IntelliJ Platform: a folding builder working on PSI.
package com.intellij.lang.folding;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;

public abstract class FoldingBuilderEx implements FoldingBuilder {
    public abstract FoldingDescriptor[] buildFoldRegions(PsiElement root, Document document, boolean quick);
}
