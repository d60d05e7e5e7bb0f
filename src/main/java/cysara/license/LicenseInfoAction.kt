/*
 * Supplies an IDE action whose menu text is refreshed from the bundle on each update and which
 * opens the license status dialog for the event's project.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/**
 * Opens [LicenseStatusDialog] regardless of license state.
 */
class LicenseInfoAction : AnAction(), DumbAware {

    /**
     * The update only reads a bundle string, so it can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.LicenseInfo.text")
    }

    /**
     * The project may be null here, for example outside a project window, and is passed on
     * unchanged.
     */
    override fun actionPerformed(e: AnActionEvent) = LicenseStatusDialog(e.project).show()
}
