// Stand-in for the IntelliJ Platform: the code analysis of open files. [restart] asks the host to analyse them
// again; a finished run is announced on DAEMON_EVENT_TOPIC.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

open class DaemonCodeAnalyzer private constructor(val project: Project) {
    interface DaemonListener {
        fun daemonStarting(fileEditors: Collection<FileEditor>) {}
        fun daemonFinished(fileEditors: Collection<FileEditor>) {}
    }

    /** What the host runs when analysis is asked for again (set by the host's editors). */
    val restartListeners = CopyOnWriteArrayList<(PsiFile?) -> Unit>()

    /**
     * Calls the listeners at once; the platform only schedules another analysis.
     */
    fun restart() = restartListeners.forEach { it(null) }

    fun restart(file: PsiFile) = restartListeners.forEach { it(file) }

    companion object {
        @JvmField
        val DAEMON_EVENT_TOPIC: Topic<DaemonListener> = Topic(DaemonListener::class.java, Topic.BroadcastDirection.NONE)

        private val instances = java.util.WeakHashMap<Project, DaemonCodeAnalyzer>()

        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = synchronized(instances) {
            instances.getOrPut(project) { DaemonCodeAnalyzer(project) }
        }
    }
}
