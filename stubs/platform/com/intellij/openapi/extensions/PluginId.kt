// Stand-in for the IntelliJ Platform: a plug-in's id.
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
    companion object {
        @JvmStatic
        fun getId(id: String): PluginId = PluginId(id)
    }
}
