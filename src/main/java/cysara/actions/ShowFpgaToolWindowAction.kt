/*
 * Brings the tool window registered under the id "CYSARA FPGA" to the front, and is enabled only
 * while a project is open.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.ToolWindowManager

class ShowFpgaToolWindowAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The id must match exactly. If getToolWindow returns null, the ?. call skips activation,
        // and the null argument means no callback runs afterwards.
        ToolWindowManager.getInstance(project).getToolWindow("CYSARA FPGA")?.activate(null)
    }
}
