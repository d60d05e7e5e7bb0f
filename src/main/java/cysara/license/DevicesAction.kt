/*
 * Adds an IDE action that opens the device list dialog with no preloaded list, so the dialog
 * fetches the devices itself.
 */
package cysara.license

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle
import cysara.account.CysaraAccount

/** Lists the account's devices so you can free a seat from inside the IDE. */
class DevicesAction : AnAction(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.text = CysaraBundle.message("action.Cysara.Devices.text")
        // Re-checked on each update, so the action is greyed out whenever the account is signed
        // out.
        e.presentation.isEnabled = CysaraAccount.getInstance().signedIn
    }

    override fun actionPerformed(e: AnActionEvent) {
        // A null list makes the dialog call load() instead of showing the seat-limit note.
        DevicesDialog(e.project, null).show()
    }
}
