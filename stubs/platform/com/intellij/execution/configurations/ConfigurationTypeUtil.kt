// Stand-in for the IntelliJ Platform: finds the registered configuration type of a class.
package com.intellij.execution.configurations

import com.intellij.idea.PluginXml

object ConfigurationTypeUtil {
    @JvmStatic
    fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
        PluginXml.extensions<ConfigurationType>("com.intellij.configurationType").filterIsInstance(configurationTypeClass).firstOrNull()
            ?: error("configuration type ${configurationTypeClass.name} is not registered")
}
