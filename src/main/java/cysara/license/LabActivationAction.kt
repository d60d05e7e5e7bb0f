/*
 * Menu action that opens the lab activation dialog for the current project. It is shown only while
 * the license service reports a state other than licensed.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/** Opens the lab activation dialog; hidden once a license is active. */
class LabActivationAction : AnAction(), DumbAware {

    /**
     * The update method reads license service state, so it runs on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.LabActivation.text")
        e.presentation.isVisible = LicenseService.getInstance().state !is LicenseState.Licensed
    }

    override fun actionPerformed(e: AnActionEvent) {
        LabActivationDialog(e.project).show()
    }
}
