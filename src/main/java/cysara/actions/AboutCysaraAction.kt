/*
 * Opens the LicenseDialog; with no update override, the action stays enabled even without an open
 * project.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.settings.LicenseDialog

/** Shows the [LicenseDialog]. */
class AboutCysaraAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        // A null project is passed to the dialog unchanged.
        LicenseDialog(e.project).show()
    }
}
