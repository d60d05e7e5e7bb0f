// Stand-in for the IntelliJ Platform: a code style page editing a copy of the settings; apply writes the copy back.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import javax.swing.JComponent;

public abstract class CodeStyleAbstractConfigurable implements CodeStyleConfigurable {
    private final CodeStyleSettings mySettings;
    private final CodeStyleSettings myCloneSettings;
    private final String myDisplayName;
    private CodeStyleAbstractPanel myPanel;

    public CodeStyleAbstractConfigurable(CodeStyleSettings settings, CodeStyleSettings cloneSettings, String displayName) {
        mySettings = settings;
        myCloneSettings = cloneSettings;
        myDisplayName = displayName;
    }

    protected abstract CodeStyleAbstractPanel createPanel(CodeStyleSettings settings);

    public CodeStyleSettings getCurrentSettings() { return mySettings; }

    @Override
    public String getDisplayName() { return myDisplayName; }

    @Override
    public JComponent createComponent() {
        if (myPanel == null) {
            myPanel = createPanel(myCloneSettings);
            myPanel.reset(myCloneSettings);
        }
        return myPanel.getPanel();
    }

    @Override
    public boolean isModified() { return myPanel != null && myPanel.isModified(mySettings); }

    @Override
    public void apply() {
        if (myPanel == null) return;
        myPanel.apply(myCloneSettings);
        mySettings.copyFrom(myCloneSettings);
    }

    @Override
    public void reset() {
        if (myPanel != null) myPanel.reset(mySettings);
    }
}
