// Stand-in for the IntelliJ Platform: a row (or column) of buttons for a group's actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
    JComponent getComponent();

    /** Whose data context the actions see; the toolbar's own when null. */
    JComponent getTargetComponent();

    void setTargetComponent(JComponent component);

    /** Brings the buttons up to date with their actions' update. */
    void updateActionsAsync();
}
