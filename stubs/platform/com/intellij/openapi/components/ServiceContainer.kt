// Stand-in for the IntelliJ Platform: the services of one application or project. A service is created once,
// lazily, through its constructor taking the Project, a CoroutineScope, both, or nothing; plugin.xml may map
// an interface to its implementation (`applicationService`/`projectService`); an unregistered interface has
// no service (null, as in the platform).
package com.intellij.openapi.components

import com.intellij.idea.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class ServiceContainer(private val owner: ComponentManager, private val ep: String) {
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val components = ConcurrentHashMap<String, Any>()
    private val lock = ReentrantLock()

    /** The scope of this application or project; cancelled when it is disposed. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(serviceClass: Class<T>): T {
        services[serviceClass]?.let { return it as T }
        return lock.withLock {
            services[serviceClass]?.let { return it as T }
            check(!owner.isDisposed) { "$owner is disposed; no service ${serviceClass.name}" }
            val implementation = PluginXml.declarations(ep)
                .firstOrNull { it.attr("serviceInterface") == serviceClass.name || it.attr("serviceImplementation") == serviceClass.name }
                ?.attr("serviceImplementation")?.let { PluginXml.loadClass(it) }
                ?: serviceClass
            // As in the platform, an interface or abstract class no one registered has no service.
            if (implementation.isInterface || java.lang.reflect.Modifier.isAbstract(implementation.modifiers)) return null as T
            val project = owner as? Project
            val created = PluginXml.create(implementation, project, CoroutineScope(scope.coroutineContext + SupervisorJob()))
            services[serviceClass] = created
            if (created is Disposable) Disposer.register(owner, created)
            created as T
        }
    }

    /** A host-side singleton of this application or project, made once by [create]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> component(key: String, create: () -> T): T {
        components[key]?.let { return it as T }
        return lock.withLock { components.getOrPut(key) { create() } as T }
    }

    fun dispose() {
        scope.cancel()
    }
}
