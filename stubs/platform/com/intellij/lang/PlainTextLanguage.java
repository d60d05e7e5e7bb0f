// Stand-in for the IntelliJ Platform: the language of plain text files.
package com.intellij.lang;

public final class PlainTextLanguage extends Language {
    public static final PlainTextLanguage INSTANCE = new PlainTextLanguage();

    private PlainTextLanguage() { super("TEXT"); }

    @Override
    public String getDisplayName() { return "Plain text"; }
}
