// Stand-in for the IntelliJ Platform: the token stream a PsiParser reads, with markers that become AST nodes.
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
    Project getProject();
    CharSequence getOriginalText();
    IElementType getTokenType();
    String getTokenText();
    int getCurrentOffset();
    void advanceLexer();
    IElementType lookAhead(int steps);
    IElementType rawLookup(int steps);
    boolean eof();
    Marker mark();
    void error(String message);
    ASTNode getTreeBuilt();

    interface Marker {
        Marker precede();
        void drop();
        void rollbackTo();
        void done(IElementType type);
        void collapse(IElementType type);
        void error(String message);
    }
}
