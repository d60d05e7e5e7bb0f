/*
 * Adds an IDE action, labelled from the bundle, that hands off to LicenseUi.getLicense(). update
 * sets only the text, so the action never disables itself.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/** "Get Cysara License" — starts getting a license. */
class GetLicenseAction : AnAction(), DumbAware {

    /**
     * update only reads a bundle string, so it can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.GetLicense.text")
    }

    override fun actionPerformed(e: AnActionEvent) {
        LicenseUi.getLicense()
    }
}
