// Stand-in for the IntelliJ Platform: the form of a run configuration: made by createEditor, filled from a
// configuration and written back to it.
package com.intellij.openapi.options

import javax.swing.JComponent

abstract class SettingsEditor<Settings> {
    protected abstract fun resetEditorFrom(s: Settings)

    protected abstract fun applyEditorTo(s: Settings)

    protected abstract fun createEditor(): JComponent
}
