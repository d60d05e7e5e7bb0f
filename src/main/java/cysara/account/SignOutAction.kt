/*
 * Signs the current account out through the shared CysaraAccount instance, and offers the action
 * only while an account is signed in.
 */
package cysara.account

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

class SignOutAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.SignOut.text")
        // Hidden, not just greyed out, when signed out, whereas SignInAction stays visible and
        // only disables itself.
        e.presentation.setEnabledAndVisible(CysaraAccount.getInstance().signedIn)
    }

    override fun actionPerformed(e: AnActionEvent) {
        CysaraAccount.getInstance().signOut()
    }
}
