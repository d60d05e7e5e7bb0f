// Stand-in for the IntelliJ Platform: a language's PsiFile, parsed on first use by the language's ParserDefinition.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtensions;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.PsiFileImpl;

public abstract class PsiFileBase extends PsiFileImpl {
    private final Language myLanguage;

    protected PsiFileBase(FileViewProvider viewProvider, Language language) {
        super(viewProvider);
        myLanguage = language;
    }

    @Override
    public Language getLanguage() { return myLanguage; }

    @Override
    protected ParserDefinition getParserDefinition() {
        // Without a parser definition this throws here, not at construction as in the IntelliJ
        // Platform.
        ParserDefinition definition = getViewProvider().getParserDefinition();
        if (definition == null) definition = LanguageExtensions.parserDefinition(myLanguage);
        if (definition == null) throw new IllegalStateException("no parser definition for " + myLanguage);
        return definition;
    }
}
