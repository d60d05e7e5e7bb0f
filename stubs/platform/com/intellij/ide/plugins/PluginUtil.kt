// Stand-in for the IntelliJ Platform: which plug-in a throwable came from: the plug-in whose code (the packages
// of the classes its plugin.xml names) appears in the stack trace of the throwable or of one of its causes.
package com.intellij.ide.plugins

import com.intellij.idea.PluginXml
import com.intellij.openapi.extensions.PluginId

class PluginUtil private constructor() {
    fun findPluginId(t: Throwable): PluginId? {
        val descriptor = PluginXml.descriptor ?: return null
        val roots = descriptor.packageRoots
        val ours = generateSequence(t) { it.cause }.take(20)
            .flatMap { it.stackTrace.asSequence() }
            .any { frame -> roots.any { frame.className.startsWith("$it.") } }
        return if (ours) PluginId.getId(descriptor.id) else null
    }

    companion object {
        private val instance = PluginUtil()

        @JvmStatic
        fun getInstance(): PluginUtil = instance
    }
}
