// Stand-in for the IntelliJ Platform: the installed plug-in's descriptor, read from META-INF/plugin.xml.
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId

class IdeaPluginDescriptor(val pluginId: PluginId, val version: String)

object PluginManagerCore {
    @JvmStatic
    fun getPlugin(id: PluginId): IdeaPluginDescriptor? {
        val xml = PluginManagerCore::class.java.getResource("/META-INF/plugin.xml")?.readText() ?: return null
        val declared = Regex("<id>\\s*(.*?)\\s*</id>").find(xml)?.groupValues?.get(1)
        if (declared != id.idString) return null
        return IdeaPluginDescriptor(id, Regex("<version>\\s*(.*?)\\s*</version>").find(xml)?.groupValues?.get(1).orEmpty())
    }
}
