// Stand-in for the IntelliJ Platform: a named, undoable change. The stand-in has no write lock or undo
// stack: the change runs on the Swing event thread.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import javax.swing.SwingUtilities

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }
}
