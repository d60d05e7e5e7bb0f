/*
 * Opens the settings dialog at the CysaraToolchainConfigurable page.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import cysara.settings.CysaraToolchainConfigurable

class ToolSettingsAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    /**
     * This action has no update override, so it is not disabled without a project. A null
     * e.project is passed on unchanged.
     */
    override fun actionPerformed(e: AnActionEvent) {
        ShowSettingsUtil.getInstance().showSettingsDialog(e.project, CysaraToolchainConfigurable::class.java)
    }
}
