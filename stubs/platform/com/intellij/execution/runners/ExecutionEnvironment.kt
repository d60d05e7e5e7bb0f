// Stand-in for the IntelliJ Platform: one run: in which project, with which executor and runner.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.openapi.project.Project

class ExecutionEnvironment(
    val executor: Executor,
    val runner: ProgramRunner<*>,
    val project: Project,
)
