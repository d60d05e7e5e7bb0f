// Stand-in for the IntelliJ Platform: a run configuration ready to run: started, it gives its console and
// its process.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ProgramRunner

fun interface RunProfileState {
    fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}
