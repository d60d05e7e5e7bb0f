// Stand-in for the IntelliJ Platform: a code style settings page.
package com.intellij.psi.codeStyle;

import javax.swing.JComponent;

public interface CodeStyleConfigurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    void reset();
}
