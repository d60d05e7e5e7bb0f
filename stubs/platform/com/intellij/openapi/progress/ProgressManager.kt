// Stand-in for the IntelliJ Platform: runs tasks with progress on pooled threads; the launcher's status bar
// shows each running task.
package com.intellij.openapi.progress

import com.intellij.idea.HostUi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class ProgressManager private constructor() {
    private val current = ThreadLocal<ProgressIndicator?>()

    /** The indicator of the task running on this thread, if any. */
    val progressIndicator: ProgressIndicator? get() = current.get()

    fun run(task: Task) {
        val indicator = ProgressIndicatorBase()
        indicator.text = task.title
        indicator.isRunning = true
        val hide = HostUi.progress(task.project, task.title, indicator, task.isCancellable)
        val app = ApplicationManager.getApplication()
        app.executeOnPooledThread {
            current.set(indicator)
            val outcome = try {
                task.run(indicator)
                null
            } catch (e: Throwable) {
                e
            } finally {
                current.remove()
                indicator.isRunning = false
            }
            app.invokeLater {
                hide()
                try {
                    when {
                        outcome is ProcessCanceledException || (outcome == null && indicator.isCanceled) -> task.onCancel()
                        outcome != null -> task.onThrowable(outcome)
                        else -> task.onSuccess()
                    }
                } catch (e: Throwable) {
                    LOG.error("task ${task.title} failed to finish", e)
                } finally {
                    task.onFinished()
                }
            }
        }
    }

    /** Runs [process] at once on this thread, with an indicator of its own; false when it was cancelled. */
    fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
        // Unlike the platform, which shows a modal progress dialog, this stub ignores
        // canBeCanceled and project and shows nothing.
        val indicator = ProgressIndicatorBase()
        indicator.text = title
        indicator.isRunning = true
        val previous = current.get()
        current.set(indicator)
        try {
            process.run()
        } catch (e: ProcessCanceledException) {
            return false
        } finally {
            current.set(previous)
            indicator.isRunning = false
        }
        return !indicator.isCanceled
    }

    companion object {
        private val LOG = Logger.getInstance(ProgressManager::class.java)
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance(): ProgressManager = instance

        /** Throws ProcessCanceledException when the current task is cancelled. */
        @JvmStatic
        fun checkCanceled() {
            instance.progressIndicator?.checkCanceled()
        }
    }
}
