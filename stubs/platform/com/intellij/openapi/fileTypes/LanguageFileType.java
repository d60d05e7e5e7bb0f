// Stand-in for the IntelliJ Platform: a file type whose files are in a language with a parser.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

public abstract class LanguageFileType implements FileType {
    private final Language myLanguage;

    protected LanguageFileType(Language language) { myLanguage = language; }

    public final Language getLanguage() { return myLanguage; }

    @Override
    public boolean isBinary() { return false; }

    @Override
    public String toString() { return getName(); }
}
