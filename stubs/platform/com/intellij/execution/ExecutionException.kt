// Stand-in for the IntelliJ Platform: a run that cannot start; the runner shows its message.
package com.intellij.execution

open class ExecutionException(message: String?) : Exception(message)
