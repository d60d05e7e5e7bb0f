// Stand-in for the IntelliJ Platform: a project is a folder. It has its own services, message bus (with the
// listeners plugin.xml declares under projectListeners) and lifetime.
package com.intellij.openapi.project

import com.intellij.idea.PluginXml
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

open class Project(folder: Path) : UserDataHolderBase(), ComponentManager {
    /** The project folder. */
    val projectDir: Path = folder.toAbsolutePath().normalize()

    val name: String = projectDir.fileName?.toString() ?: projectDir.toString()

    /** The project folder, with forward slashes. */
    val basePath: String? = projectDir.toString().replace('\\', '/')

    private val services = ServiceContainer(this, "com.intellij.projectService")

    /** Scope of the project's coroutines; cancelled when the project closes. */
    val coroutineScope get() = services.scope

    override val messageBus: MessageBus = MessageBus { topic ->
        PluginXml.listeners(PluginXml.descriptor?.projectListeners.orEmpty(), topic, this)
    }

    @Volatile
    final override var isDisposed: Boolean = false
        private set

    val isOpen: Boolean get() = !isDisposed

    /** Holds once the project is closed; for invokeLater calls that must not outlive it. */
    val disposed: Condition<Any?> = Condition { isDisposed }

    override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

    /** A host-side singleton of this project. */
    fun <T : Any> hostComponent(key: String, create: () -> T): T = services.component(key, create)

    override fun dispose() {
        isDisposed = true
        services.dispose()
    }

    override fun toString(): String = "Project($name, $basePath)"
}
