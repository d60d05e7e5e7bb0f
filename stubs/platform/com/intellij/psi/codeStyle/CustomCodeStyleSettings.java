// Stand-in for the IntelliJ Platform: a language's own code style options, held by CodeStyleSettings.
package com.intellij.psi.codeStyle;

public abstract class CustomCodeStyleSettings {
    /**
     * Both arguments are ignored in this stub; the platform keeps them.
     */
    protected CustomCodeStyleSettings(String tagName, CodeStyleSettings container) {
    }
}
