/*
 * Adds an IDE action that opens the classroom join dialog for the current project. It is enabled
 * only while the account is signed in, and its label is read from the bundle on each update.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle
import cysara.account.CysaraAccount

/** Opens the "join a classroom" dialog. */
class JoinClassroomAction : AnAction(), DumbAware {

    /**
     * update reads only a bundle string and the sign-in flag, so it can run on a background
     * thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.JoinClassroom.text")
        // Joining needs an account.
        e.presentation.isEnabled = CysaraAccount.getInstance().signedIn
    }

    override fun actionPerformed(e: AnActionEvent) {
        JoinClassroomDialog(e.project).show()
    }
}
