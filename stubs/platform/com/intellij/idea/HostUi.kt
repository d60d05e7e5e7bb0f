// Stand-in for the IntelliJ Platform (host side): the few things the platform shows outside the plug-in's own
// components: short status messages and running tasks. The launcher shows them in the status bar of the
// project's window; without a launcher (tests) they are only written to the log.
package com.intellij.idea

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

object HostUi {
    private val LOG = Logger.getInstance("#host")

    interface Sink {
        fun status(project: Project?, text: String)

        /** Shows a running task; returns what removes it again. */
        fun progress(project: Project?, title: String, indicator: ProgressIndicator, cancellable: Boolean): () -> Unit
    }

    /** Set by the launcher. */
    @Volatile
    var sink: Sink? = null

    fun status(project: Project?, text: String) {
        LOG.info("status: $text")
        sink?.status(project, text)
    }

    fun progress(project: Project?, title: String, indicator: ProgressIndicator, cancellable: Boolean): () -> Unit =
        sink?.progress(project, title, indicator, cancellable) ?: {}

    /** Runs [action] on the Swing event thread, waits for it and returns (or throws) what it did. */
    fun <T> onEdt(action: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return action()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }
}
