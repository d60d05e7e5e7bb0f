package cysara.account

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/** Signs in (or switches the account). One action, two labels: signing in when signed out,
 *  offering to switch accounts when signed in. */
class SignInAction : AnAction(), DumbAware {
    /**
     * Updated on a background thread, so update only reads account flags and never touches the UI.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val account = CysaraAccount.getInstance()
        // Disabled while a sign-in is in progress, so a second click can't start another one.
        e.presentation.isEnabled = !account.signingIn
        e.presentation.text = CysaraBundle.message(
            if (account.signedIn) "action.Cysara.SwitchAccount.text"
            else "action.Cysara.SignIn.text"
        )
    }

    override fun actionPerformed(e: AnActionEvent) {
        CysaraAccount.getInstance().signIn(e.project)
    }
}
