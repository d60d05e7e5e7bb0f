// Stand-in for the IntelliJ Platform: work with progress. A Backgroundable runs on a pooled thread; its
// onSuccess/onCancel/onThrowable and then onFinished run on the Swing event thread afterwards.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String, val isCancellable: Boolean) {
    abstract fun run(indicator: ProgressIndicator)

    open fun onSuccess() {}

    open fun onCancel() {}

    /** The platform logs a task's failure as an error. */
    open fun onThrowable(error: Throwable) {
        LOG.error(error)
    }

    open fun onFinished() {}

    fun queue() = ProgressManager.getInstance().run(this)

    abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
        Task(project, title, canBeCancelled)

    private companion object {
        val LOG = Logger.getInstance(Task::class.java)
    }
}
