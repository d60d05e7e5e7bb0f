// Stand-in for the IntelliJ Platform: one region that can be folded.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;

public class FoldingDescriptor {
    private final ASTNode myElement;
    private final TextRange myRange;

    /**
     * Takes any range, even an empty one, without the check the platform's FoldingDescriptor makes
     * on it.
     */
    public FoldingDescriptor(ASTNode node, TextRange range) {
        myElement = node;
        myRange = range;
    }

    public ASTNode getElement() { return myElement; }

    public TextRange getRange() { return myRange; }

    @Override
    public String toString() { return "Fold" + myRange; }
}
