// Stand-in for the IntelliJ Platform: a run configuration as RunManager keeps it.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettings internal constructor(val configuration: RunConfiguration) {
    /** A temporary configuration is run once and not kept. */
    var isTemporary: Boolean = false

    val name: String get() = configuration.name

    val type get() = configuration.factory.type
}
