package cysara.account

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

/** Switches to another cysara account by signing in again; shown with a refresh icon. */
internal class SwitchAccountAction : AnAction(
    CysaraBundle.message("action.Cysara.SwitchAccount.text"), null, AllIcons.Actions.Refresh
), DumbAware {

    /**
     * Runs update on a background thread; this class adds no update logic of its own.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    /**
     * Switching is just another sign-in; the new session replaces whatever account was signed in.
     */
    override fun actionPerformed(e: AnActionEvent) {
        CysaraAccount.getInstance().signIn(e.project)
    }
}
