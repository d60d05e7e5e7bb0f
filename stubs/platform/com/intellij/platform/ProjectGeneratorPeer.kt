// Stand-in for the IntelliJ Platform: the settings form of a project template.
package com.intellij.platform

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

interface ProjectGeneratorPeer<T> {
    fun getComponent(): JComponent

    fun getComponent(myLocationField: TextFieldWithBrowseButton, checkValid: Runnable): JComponent = getComponent()

    fun buildUI(settingsStep: SettingsStep)

    fun getSettings(): T

    fun validate(): ValidationInfo?

    fun isBackgroundJobRunning(): Boolean
}
