// Stand-in for the IntelliJ Platform: what runs a run profile state; the host has one default runner.
package com.intellij.execution.runners

interface ProgramRunner<Settings> {
    val runnerId: String
}
