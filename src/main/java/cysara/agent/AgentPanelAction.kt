package cysara.agent

import com.intellij.openapi.actionSystem.ActionUpdateThread

/** A panel action; `update` and `perform` ask plain lambdas for the enabled state and the effect. */
internal class AgentPanelAction(
    icon: javax.swing.Icon,
    private val enabled: () -> Boolean,
    private val performAction: (com.intellij.openapi.actionSystem.AnActionEvent) -> Unit,
    text: String,
) : com.intellij.openapi.project.DumbAwareAction(text, null, icon) {
    /**
     * Update runs on the EDT because the enabled lambda reads panel state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
    override fun update(e: com.intellij.openapi.actionSystem.AnActionEvent) {
        // Asked on every update, so the state follows the panel without extra notifications.
        e.presentation.isEnabled = enabled()
    }
    override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
        performAction(e)
    }
}
