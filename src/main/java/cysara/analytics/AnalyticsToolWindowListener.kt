package cysara.analytics

import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/** Records which CYSARA tool windows the user opens, once per surfacing. */
internal class AnalyticsToolWindowListener : ToolWindowManagerListener {
    /**
     * Ids seen as visible; used so an open tool window is reported once until it is hidden again.
     */
    private val visible = mutableSetOf<String>()

    override fun stateChanged(manager: ToolWindowManager) {
        for (id in manager.toolWindowIds) {
            if (!id.startsWith("CYSARA")) continue
            val isVisible = manager.getToolWindow(id)?.isVisible == true
            // add returns false for an id already recorded, which suppresses repeats while the
            // window stays open.
            if (isVisible && visible.add(id)) {
                Analytics.capture("toolwindow_opened", mapOf("toolwindow" to id))
                // Also reported as a screen view.
                Analytics.capture("\$screen", mapOf("\$screen_name" to id))
            } else if (!isVisible) {
                visible.remove(id)
            }
        }
    }
}
