// Stand-in for the IntelliJ Platform: words from a lexer: identifier tokens are code words; comment and
// literal tokens are split into words.
package com.intellij.lang.cacheBuilder;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class DefaultWordsScanner implements WordsScanner {
    private final Lexer myLexer;
    private final TokenSet myIdentifiers;
    private final TokenSet myComments;
    private final TokenSet myLiterals;

    public DefaultWordsScanner(Lexer lexer, TokenSet identifierTokenSet, TokenSet commentTokenSet, TokenSet literalTokenSet) {
        myLexer = lexer;
        myIdentifiers = identifierTokenSet;
        myComments = commentTokenSet;
        myLiterals = literalTokenSet;
    }

    @Override
    public void processWords(CharSequence text, WordProcessor processor) {
        myLexer.start(text);
        IElementType type;
        while ((type = myLexer.getTokenType()) != null) {
            int start = myLexer.getTokenStart();
            int end = myLexer.getTokenEnd();
            if (myIdentifiers.contains(type)) {
                if (!processor.process(text, start, end, Kind.CODE)) return;
            } else if (myComments.contains(type) || myLiterals.contains(type)) {
                Kind kind = myComments.contains(type) ? Kind.COMMENTS : Kind.LITERALS;
                int i = start;
                while (i < end) {
                    while (i < end && !Character.isJavaIdentifierPart(text.charAt(i))) i++;
                    int wordStart = i;
                    while (i < end && Character.isJavaIdentifierPart(text.charAt(i))) i++;
                    if (i > wordStart && !processor.process(text, wordStart, i, kind)) return;
                }
            }
            myLexer.advance();
        }
    }
}
