/*
 * Opens the redeem dialog for the event's project. Its label, visibility and enablement are
 * recomputed on each update from the license and account services.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle
import cysara.account.CysaraAccount

/**
 * Opens the redeem-code dialog. Visible only while the state is not
 * Licensed, enabled only while signed in.
 */
class RedeemCodeAction : AnAction(), DumbAware {
    /**
     * update runs on a background thread, so it must not touch Swing.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.RedeemCode.text")
        e.presentation.isVisible = LicenseService.instance.state !is LicenseState.Licensed
        e.presentation.isEnabled = CysaraAccount.instance.signedIn
    }

    override fun actionPerformed(e: AnActionEvent) {
        // e.project may be null and is passed on as is.
        RedeemCodeDialog(e.project).show()
    }
}
