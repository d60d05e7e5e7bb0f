/*
 * Activates the agent tool window for the event's project. The action is enabled only when a
 * project is present, and DumbAware keeps it available during indexing.
 */
package cysara.agent

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.ToolWindowManager

/** Opens the "CYSARA Agent" tool window. */
class ShowAgentAction : AnAction(), DumbAware {

    /**
     * update only reads e.project, so it can run on a background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // If no tool window is registered under that id, nothing happens.
        ToolWindowManager.getInstance(project).getToolWindow(AgentAsk.TOOL_WINDOW)?.activate(null)
    }
}
