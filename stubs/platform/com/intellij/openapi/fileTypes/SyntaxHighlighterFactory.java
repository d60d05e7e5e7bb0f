// Stand-in for the IntelliJ Platform: makes the syntax highlighter of a file; plugin.xml registers one per
// language (lang.syntaxHighlighterFactory).
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class SyntaxHighlighterFactory {
    public abstract SyntaxHighlighter getSyntaxHighlighter(Project project, VirtualFile virtualFile);

    /** The highlighter registered for [language], or null when it has none. */
    public static SyntaxHighlighter getSyntaxHighlighter(Language language, Project project, VirtualFile file) {
        for (LanguageExtensions.Registered registered : LanguageExtensions.forLanguage("com.intellij.lang.syntaxHighlighterFactory", language)) {
            if (language.getID().equals(registered.getLanguage()) && registered.getInstance() instanceof SyntaxHighlighterFactory) {
                return ((SyntaxHighlighterFactory) registered.getInstance()).getSyntaxHighlighter(project, file);
            }
        }
        return null;
    }

    /** The highlighter of a file type: its language's, or the TextMate grammar's for a TextMate-backed type. */
    public static SyntaxHighlighter getSyntaxHighlighter(FileType fileType, Project project, VirtualFile file) {
        if (fileType instanceof LanguageFileType) {
            return getSyntaxHighlighter(((LanguageFileType) fileType).getLanguage(), project, file);
        }
        return org.jetbrains.plugins.textmate.TextMateHighlighting.highlighterFor(fileType);
    }
}
