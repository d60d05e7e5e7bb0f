// Stand-in for the IntelliJ Platform: one run: which configuration, in which project, with which executor and runner.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project

class ExecutionEnvironment(
    val executor: Executor,
    val runner: ProgramRunner<*>,
    val runnerAndConfigurationSettings: RunnerAndConfigurationSettings,
    val project: Project,
)
