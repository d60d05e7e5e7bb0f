// Stand-in for the IntelliJ Platform: how a run configuration is run; the host has only the Run executor.
package com.intellij.execution

abstract class Executor(val id: String, val actionName: String)
