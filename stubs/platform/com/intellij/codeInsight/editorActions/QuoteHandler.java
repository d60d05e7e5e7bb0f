// Stand-in for the IntelliJ Platform: pairs quotes as they are typed (plugin.xml: lang.quoteHandler).
package com.intellij.codeInsight.editorActions;

import com.intellij.psi.tree.IElementType;

public interface QuoteHandler {
    /** True when a quote typed before a token of [type] should get its closing quote. */
    boolean isOpeningQuoteType(IElementType type);

    /** True when [type] is a literal a typed quote may close. */
    boolean isInsideLiteralType(IElementType type);
}
