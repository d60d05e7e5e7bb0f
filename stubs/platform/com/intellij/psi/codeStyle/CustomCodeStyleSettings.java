// Stand-in for the IntelliJ Platform: a language's own code style options, held by CodeStyleSettings.
package com.intellij.psi.codeStyle;

public abstract class CustomCodeStyleSettings {
    private final String myTagName;
    private final CodeStyleSettings myContainer;

    protected CustomCodeStyleSettings(String tagName, CodeStyleSettings container) {
        myTagName = tagName;
        myContainer = container;
    }

    public String getTagName() { return myTagName; }

    public CodeStyleSettings getContainer() { return myContainer; }
}
