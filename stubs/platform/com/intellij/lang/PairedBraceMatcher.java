// Stand-in for the IntelliJ Platform: the brace pairs of a language (plugin.xml: lang.braceMatcher).
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

public interface PairedBraceMatcher {
    BracePair[] getPairs();

    boolean isPairedBracesAllowedBeforeType(IElementType lbraceType, IElementType contextType);

    int getCodeConstructStart(PsiFile file, int openingBraceOffset);
}
