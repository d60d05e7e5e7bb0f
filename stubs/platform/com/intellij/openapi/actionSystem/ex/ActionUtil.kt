// Stand-in for the IntelliJ Platform: performs an action as the host does: update, then (if enabled)
// actionPerformed between the AnActionListener calls; an exception thrown is logged as an error.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

object ActionUtil {
    private val LOG = Logger.getInstance(ActionUtil::class.java)

    /** Runs [action]'s update on [event]; false when it threw. */
    @JvmStatic
    fun update(action: AnAction, event: AnActionEvent): Boolean = try {
        action.update(event)
        true
    } catch (e: Throwable) {
        LOG.error("update of $action failed", e)
        false
    }

    @JvmStatic
    fun performAction(action: AnAction, event: AnActionEvent): AnActionResult {
        if (!update(action, event) || !event.presentation.isEnabled || !event.presentation.isVisible) return AnActionResult.IGNORED
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(AnActionListener.TOPIC)
        publisher.beforeActionPerformed(action, event)
        val result = try {
            action.actionPerformed(event)
            AnActionResult.PERFORMED
        } catch (e: Throwable) {
            if (e !is com.intellij.openapi.progress.ProcessCanceledException) LOG.error("action $action failed", e)
            AnActionResult.failed(e)
        }
        publisher.afterActionPerformed(action, event, result)
        return result
    }
}
