// Stand-in for the IntelliJ Platform: quote pairing for the literal token types given.
package com.intellij.codeInsight.editorActions;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class SimpleTokenSetQuoteHandler implements QuoteHandler {
    protected final TokenSet myLiteralTokenSet;

    public SimpleTokenSetQuoteHandler(IElementType... literalTokens) { this(TokenSet.create(literalTokens)); }

    public SimpleTokenSetQuoteHandler(TokenSet tokenSet) { myLiteralTokenSet = tokenSet; }

    /**
     * Non-literal types count as opening here; the platform needs a literal starting there.
     */
    @Override
    public boolean isOpeningQuoteType(IElementType type) { return !myLiteralTokenSet.contains(type); }

    @Override
    public boolean isInsideLiteralType(IElementType type) { return myLiteralTokenSet.contains(type); }
}
