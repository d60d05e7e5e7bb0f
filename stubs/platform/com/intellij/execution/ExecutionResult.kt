// Stand-in for the IntelliJ Platform: what a started run profile state gives back: its console and its process.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView

interface ExecutionResult {
    val executionConsole: ConsoleView
    val processHandler: ProcessHandler
}

class DefaultExecutionResult(
    override val executionConsole: ConsoleView,
    override val processHandler: ProcessHandler,
) : ExecutionResult
