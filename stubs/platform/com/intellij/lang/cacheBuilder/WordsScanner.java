// Stand-in for the IntelliJ Platform: splits a file's text into the words find-usages looks for.
package com.intellij.lang.cacheBuilder;

public interface WordsScanner {
    /** Gives each word's start and end offsets in [text] and whether it is code, a comment or a literal. */
    void processWords(CharSequence text, WordProcessor processor);

    /**
     * Lacks FOREIGN_LANGUAGE, which the platform's WordOccurrence.Kind also has.
     */
    enum Kind { CODE, COMMENTS, LITERALS }

    @FunctionalInterface
    interface WordProcessor {
        boolean process(CharSequence text, int start, int end, Kind kind);
    }
}
