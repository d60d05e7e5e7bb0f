// Stand-in for the IntelliJ Platform: a project's run configurations, kept while the project is open.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class RunManager private constructor(val project: Project) {
    private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

    var selectedConfiguration: RunnerAndConfigurationSettings? = null

    /** A new configuration from [factory]'s template, named [name]; it is kept once added. */
    fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings =
        RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project).also { it.name = name })

    fun addConfiguration(settings: RunnerAndConfigurationSettings) {
        if (settings !in this.settings) this.settings += settings
    }

    fun getConfigurationSettingsList(type: ConfigurationType): List<RunnerAndConfigurationSettings> =
        settings.filter { it.type.id == type.id }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): RunManager = project.hostComponent("RunManager") { RunManager(project) }
    }
}
