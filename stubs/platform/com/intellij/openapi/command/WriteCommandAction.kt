// Stand-in for the IntelliJ Platform: a named, undoable change. The stand-in has no write lock or undo
// stack: the change runs on the Swing event thread.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import javax.swing.SwingUtilities

object WriteCommandAction {
    /** A command to be named and then run. */
    class Builder internal constructor(private val project: Project?) {
        private var name: String? = null

        fun withName(name: String?): Builder = apply { this.name = name }

        fun <E : Throwable> run(action: com.intellij.util.ThrowableRunnable<E>) {
            var failure: Throwable? = null
            runWriteCommandAction(project, name, null, Runnable { try { action.run() } catch (e: Throwable) { failure = e } })
            failure?.let { throw it }
        }
    }

    @JvmStatic
    fun writeCommandAction(project: Project?): Builder = Builder(project)

    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile) {
        // Name, group and files are ignored; the platform records the command for undo.
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }
}
