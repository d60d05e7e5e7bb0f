// Stand-in for the IntelliJ Platform: the component of a code style settings page, bound to a settings copy.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import javax.swing.JComponent;

public abstract class CodeStyleAbstractPanel {
    private final CodeStyleSettings mySettings;

    protected CodeStyleAbstractPanel(CodeStyleSettings settings) { mySettings = settings; }

    protected CodeStyleSettings getSettings() { return mySettings; }

    public abstract JComponent getPanel();

    /** Writes the controls into [settings]. */
    public abstract void apply(CodeStyleSettings settings);

    public abstract boolean isModified(CodeStyleSettings settings);

    /** Sets the controls from [settings]. */
    public abstract void reset(CodeStyleSettings settings);
}
