// Stand-in for the IntelliJ Platform: an extension point by name; its extensions are what plugin.xml
// registers under that name, less those unregistered at run time.
package com.intellij.openapi.extensions

import com.intellij.idea.PluginXml
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: List<T>
        get() {
            val removed = unregistered[name].orEmpty()
            return PluginXml.extensions<T>(name).filter { extension -> removed.none { it.isInstance(extension) } }
        }

    val point: ExtensionPoint<T> get() = ExtensionPoint(name)

    companion object {
        private val unregistered = ConcurrentHashMap<String, MutableSet<Class<*>>>()

        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

        internal fun unregister(name: String, extensionClass: Class<*>) {
            unregistered.computeIfAbsent(name) { ConcurrentHashMap.newKeySet() } += extensionClass
        }
    }
}

class ExtensionPoint<T : Any> internal constructor(private val name: String) {
    /** Drops the extensions of [extensionClass] from this point for the rest of the run. */
    fun unregisterExtension(extensionClass: Class<out T>) = ExtensionPointName.unregister(name, extensionClass)
}
