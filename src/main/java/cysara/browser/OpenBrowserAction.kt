/*
 * Provides an IDE action that opens CysaraBrowser's home page for the current project, enabled
 * only when a project is present.
 */
package cysara.browser

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/** Open the home page in a browser tab on demand. */
class OpenBrowserAction : AnAction(), DumbAware {
    /**
     * update only reads the project, so it can run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        CysaraBrowser.open(project, CysaraBrowser.HOME)
    }
}
