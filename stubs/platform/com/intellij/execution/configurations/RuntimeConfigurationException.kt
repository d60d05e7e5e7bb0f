// Stand-in for the IntelliJ Platform: a run configuration that is not right; an error stops the run.
package com.intellij.execution.configurations

open class RuntimeConfigurationException(message: String?) : Exception(message)

class RuntimeConfigurationError(message: String?) : RuntimeConfigurationException(message)
