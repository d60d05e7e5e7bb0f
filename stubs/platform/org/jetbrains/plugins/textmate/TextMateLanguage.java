// Stand-in for the TextMate plug-in bundled with the IntelliJ Platform: the language of TextMate-backed files.
package org.jetbrains.plugins.textmate;

import com.intellij.lang.Language;

public final class TextMateLanguage extends Language {
    public static final TextMateLanguage LANGUAGE = new TextMateLanguage();

    private TextMateLanguage() { super("textmate"); }
}
