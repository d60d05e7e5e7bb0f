// Stand-in for the IntelliJ Platform: runs a coroutine under a progress shown in the status bar; cancelling
// the progress cancels the coroutine.
package com.intellij.platform.ide.progress

import com.intellij.idea.HostUi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(
    project: Project,
    title: String,
    cancellable: Boolean = true,
    action: suspend CoroutineScope.() -> T,
): T = coroutineScope {
    val job = coroutineContext[Job]
    val indicator = ProgressIndicatorBase()
    indicator.text = title
    indicator.isRunning = true
    indicator.onChange = { if (indicator.isCanceled) job?.cancel() }
    val hide = HostUi.progress(project, title, indicator, cancellable)
    try {
        action()
    } finally {
        indicator.isRunning = false
        ApplicationManager.getApplication().invokeLater { hide() }
    }
}
