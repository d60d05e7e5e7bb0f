// Stand-in for the IntelliJ Platform: a run's console: it shows the text of the process attached to it.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

/**
 * The platform's ConsoleView also has print, clear and scroll methods; here text arrives only from
 * an attached process.
 */
interface ConsoleView {
    val component: JComponent

    fun attachToProcess(processHandler: ProcessHandler)
}
