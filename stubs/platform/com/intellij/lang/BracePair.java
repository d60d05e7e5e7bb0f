// Stand-in for the IntelliJ Platform: an opening and a closing token that match.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public class BracePair {
    private final IElementType myLeftBrace;
    private final IElementType myRightBrace;

    /**
     * Drops the structural flag; the platform's BracePair keeps it and reports it through
     * isStructural().
     */
    public BracePair(IElementType leftBrace, IElementType rightBrace, boolean structural) {
        myLeftBrace = leftBrace;
        myRightBrace = rightBrace;
    }

    public IElementType getLeftBraceType() { return myLeftBrace; }

    public IElementType getRightBraceType() { return myRightBrace; }
}
