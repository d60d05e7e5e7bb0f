// Stand-in for the IntelliJ Platform: the installed plug-in's descriptor, read from META-INF/plugin.xml.
package com.intellij.ide.plugins

import com.intellij.idea.PluginXml
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Path

class IdeaPluginDescriptor(val pluginId: PluginId, val name: String, val version: String, val pluginPath: Path)

object PluginManagerCore {
    @JvmStatic
    fun getPlugin(id: PluginId): IdeaPluginDescriptor? {
        val xml = PluginXml.descriptor ?: return null
        // Only the id from plugin.xml is found, unlike the platform.
        if (xml.id != id.idString) return null
        return IdeaPluginDescriptor(id, xml.name, xml.version, xml.pluginPath ?: return null)
    }
}
