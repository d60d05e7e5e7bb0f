// Stand-in for the IntelliJ Platform: token types shared by all languages.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;

public interface TokenType {
    IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", Language.ANY);
    IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", Language.ANY);
    IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT", Language.ANY);
    IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", Language.ANY);
}
