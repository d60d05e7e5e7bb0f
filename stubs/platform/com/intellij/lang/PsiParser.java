// Stand-in for the IntelliJ Platform: a language's parser, run over a PsiBuilder.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

@FunctionalInterface
public interface PsiParser {
    ASTNode parse(IElementType root, PsiBuilder builder);
}
