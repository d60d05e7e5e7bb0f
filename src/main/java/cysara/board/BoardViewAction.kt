package cysara.board

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import javax.swing.Icon

/**
 * Every board-view action. Reload is always enabled, Faster/Slower need a
 * trace or a live run, and the rest need a trace without a live run.
 */
class BoardViewAction(
    icon: Icon,
    private val body: () -> Unit,
    private val key: String,
    private val editor: BoardViewEditor,
    text: String,
) : DumbAwareAction(text, null, icon) {
    /**
     * Update reads editor state, so the platform calls it on the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.EDT
    override fun actionPerformed(e: AnActionEvent) = body()
    override fun update(e: AnActionEvent) {
        // Any key other than reload, slower or faster gets the trace-without-live-run rule by
        // default.
        e.presentation.isEnabled = when (key) {
            "board.sim.reload" -> true
            "board.sim.slower", "board.sim.faster" ->
                editor.trace != null || editor.liveRunning
            else -> editor.trace != null && !editor.liveRunning
        }
    }
}
