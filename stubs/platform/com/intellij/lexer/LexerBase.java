// Stand-in for the IntelliJ Platform: the base class of hand-written lexers.
package com.intellij.lexer;

/**
 * Adds nothing here; the platform's LexerBase implements getCurrentPosition() and restore() for
 * its subclasses.
 */
public abstract class LexerBase extends Lexer {
}
