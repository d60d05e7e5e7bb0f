package cysara.analytics

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.ex.AnActionListener

/**
 * Records every CYSARA action invocation, wherever it was triggered: menus,
 * buttons, keyboard shortcuts and the action search all funnel through this.
 */
internal class AnalyticsActionListener : AnActionListener {
    override fun afterActionPerformed(action: AnAction, event: AnActionEvent, result: AnActionResult) {
        // Actions without a registered id cannot be attributed and are skipped.
        val id = ActionManager.getInstance().getId(action) ?: return
        // Only this plugin's own actions are recorded; every other IDE action passes through this
        // listener too.
        if (!id.startsWith("Cysara.")) return
        // success is false when the action was invoked but did not perform.
        Analytics.capture(
            "action_invoked",
            mapOf(
                "action" to id,
                "place" to event.place,
                "success" to result.isPerformed,
            ),
        )
    }
}
