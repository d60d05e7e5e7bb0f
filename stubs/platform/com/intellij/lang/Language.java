// Stand-in for the IntelliJ Platform: a language, known by its id.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();

    /** The language of tokens that belong to no language in particular (white space, bad characters). */
    public static final Language ANY = new Language("") {};

    private final String id;

    protected Language(String id) {
        this.id = id;
        // A repeated id keeps the first language here, where the platform throws instead.
        REGISTERED.putIfAbsent(id, this);
    }

    public String getID() { return id; }

    public String getDisplayName() { return id; }

    public boolean isCaseSensitive() { return false; }

    public static Language findLanguageByID(String id) {
        if (id == null) return null;
        Language language = REGISTERED.get(id);
        if (language == null) {
            // file types declared in plugin.xml name their language; loading them creates it
            LanguageExtensions.fileTypes();
            language = REGISTERED.get(id);
        }
        return language;
    }

    @Override
    public String toString() { return "Language: " + id; }
}
