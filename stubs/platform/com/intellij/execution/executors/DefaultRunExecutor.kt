// Stand-in for the IntelliJ Platform: the Run executor.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor(EXECUTOR_ID, "Run") {
    companion object {
        const val EXECUTOR_ID = "Run"
        private val instance = DefaultRunExecutor()

        @JvmStatic
        fun getRunExecutorInstance(): Executor = instance
    }
}
