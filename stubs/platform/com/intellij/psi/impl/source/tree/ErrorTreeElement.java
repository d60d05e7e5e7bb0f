// Stand-in for the IntelliJ Platform: an error node with the parser's message.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.TokenType;

public class ErrorTreeElement extends TreeElement {
    private final String errorDescription;

    public ErrorTreeElement(String errorDescription) {
        super(TokenType.ERROR_ELEMENT, null);
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() { return errorDescription; }
}
