// Stand-in for the IntelliJ Platform: reads the plug-in's META-INF/plugin.xml (and the config files of its
// optional dependencies) once, and creates the classes it registers.
package com.intellij.idea

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import org.w3c.dom.Element

/** One element under `<extensions>`: [ep] is the qualified extension point, e.g. `com.intellij.fileEditorProvider`. */
class ExtensionDeclaration(val ep: String, val element: Element) {
    fun attr(name: String): String? = element.getAttribute(name).takeIf { it.isNotEmpty() }

    /** The class this declaration names, under whichever attribute its extension point uses. */
    val className: String?
        get() = CLASS_ATTRIBUTES.firstNotNullOfOrNull { attr(it) }

    private companion object {
        val CLASS_ATTRIBUTES = listOf("implementation", "implementationClass", "factoryClass", "instance", "serviceImplementation", "class")
    }
}

/** A `<listener class=… topic=…>` under `<applicationListeners>` or `<projectListeners>`. */
class ListenerDeclaration(val className: String, val topic: String)

class PluginDescriptorXml(
    val id: String,
    val name: String,
    val version: String,
    val resourceBundle: String?,
    val extensions: List<ExtensionDeclaration>,
    val applicationListeners: List<ListenerDeclaration>,
    val projectListeners: List<ListenerDeclaration>,
    /** The `<actions>` elements, in file order. */
    val actions: List<Element>,
    /** The class path entry (folder or jar) holding META-INF/plugin.xml. */
    val pluginPath: Path?,
) {
    fun extensions(ep: String): List<ExtensionDeclaration> = extensions.filter { it.ep == ep }

    /** Text from the plug-in's resource bundle, or null when there is none or it lacks [key]. */
    fun message(key: String): String? = resourceBundle?.let { base ->
        runCatching { java.util.ResourceBundle.getBundle(base).getString(key) }.getOrNull()
    }

    /** The first package segment of every class the descriptor names: the plug-in's own code. */
    val packageRoots: Set<String> by lazy {
        val names = extensions.mapNotNull { it.className } +
            applicationListeners.map { it.className } + projectListeners.map { it.className } +
            actions.flatMap { PluginXml.descendants(it, "action") }.map { it.getAttribute("class") }
        names.filter { it.contains('.') }.map { it.substringBefore('.') }.toSet()
    }
}

object PluginXml {
    private val LOG = Logger.getInstance(PluginXml::class.java)
    private const val RESOURCE = "META-INF/plugin.xml"

    /** The plug-in's descriptor, or null when no plugin.xml is on the class path. */
    val descriptor: PluginDescriptorXml? by lazy { load() }

    private fun load(): PluginDescriptorXml? {
        val url = PluginXml::class.java.classLoader.getResource(RESOURCE) ?: return null
        val root = parse(url)
        val extensions = mutableListOf<ExtensionDeclaration>()
        val appListeners = mutableListOf<ListenerDeclaration>()
        val projectListeners = mutableListOf<ListenerDeclaration>()
        val actions = mutableListOf<Element>()
        // Unlike the platform, which reads an optional dependency's config file only when that
        // dependency is installed, this reads it whenever the file is on the class path.
        fun collect(element: Element) {
            for (child in children(element)) when (child.tagName) {
                "extensions" -> {
                    val ns = child.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
                    children(child).forEach { extensions += ExtensionDeclaration("$ns.${it.tagName}", it) }
                }
                "applicationListeners" -> children(child, "listener")
                    .forEach { appListeners += ListenerDeclaration(it.getAttribute("class"), it.getAttribute("topic")) }
                "projectListeners" -> children(child, "listener")
                    .forEach { projectListeners += ListenerDeclaration(it.getAttribute("class"), it.getAttribute("topic")) }
                "actions" -> actions += child
                // An optional dependency's config file adds its registrations as if they stood here.
                "depends" -> child.getAttribute("config-file").takeIf { it.isNotEmpty() }?.let { file ->
                    PluginXml::class.java.classLoader.getResource("META-INF/$file")?.let { collect(parse(it)) }
                }
            }
        }
        collect(root)
        fun text(tag: String) = children(root, tag).firstOrNull()?.textContent?.trim().orEmpty()
        return PluginDescriptorXml(
            id = text("id"),
            name = text("name"),
            version = text("version"),
            resourceBundle = text("resource-bundle").ifEmpty { null },
            extensions = extensions,
            applicationListeners = appListeners,
            projectListeners = projectListeners,
            actions = actions,
            pluginPath = pluginPath(url),
        )
    }

    private fun parse(url: URL): Element = url.openStream().use {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }

    private fun pluginPath(url: URL): Path? = runCatching {
        when (url.protocol) {
            "file" -> Paths.get(url.toURI()).parent.parent
            "jar" -> Paths.get(java.net.URI(url.path.substringBefore("!/")))
            else -> null
        }
    }.getOrNull()

    // ---- creating the registered classes

    private val appInstances = ConcurrentHashMap<ExtensionDeclaration, Any>()
    private val failed = ConcurrentHashMap.newKeySet<String>()

    fun declarations(ep: String): List<ExtensionDeclaration> = descriptor?.extensions(ep).orEmpty()

    /** The instances registered for an application-level extension point, created once. */
    @Suppress("UNCHECKED_CAST")
    fun <T> extensions(ep: String): List<T> = declarations(ep).mapNotNull { extension(it, null) as T? }

    /** The instances registered for a project-level extension point; a class taking a Project is made once per project. */
    @Suppress("UNCHECKED_CAST")
    fun <T> extensions(ep: String, project: Project): List<T> = declarations(ep).mapNotNull { extension(it, project) as T? }

    fun extension(declaration: ExtensionDeclaration, project: Project?): Any? {
        val className = declaration.className ?: return null
        appInstances[declaration]?.let { return it }
        val cls = loadClass(className) ?: return null
        val takesProject = cls.declaredConstructors.any { c -> c.parameterTypes.any { it == Project::class.java } }
        if (takesProject && project != null) {
            return project.hostComponent("extension:${System.identityHashCode(declaration)}") {
                instantiate(cls, project, project.coroutineScope) ?: Unit
            }.takeIf { it != Unit }
        }
        val created = instantiate(cls, null, com.intellij.openapi.application.ApplicationManager.getApplication().coroutineScope) ?: return null
        return appInstances.putIfAbsent(declaration, created) ?: created
    }

    /** The listeners [declared] for [topic], created for [project] (null: the application). */
    fun listeners(declared: List<ListenerDeclaration>, topic: Topic<*>, project: Project?): List<Any> =
        declared.filter { it.topic == topic.listenerClass.name }
            .mapNotNull { decl -> loadClass(decl.className)?.let { instantiate(it, project, null) } }

    fun loadClass(className: String): Class<*>? = try {
        Class.forName(className, true, PluginXml::class.java.classLoader)
    } catch (e: Throwable) {
        // A class of an area not yet in the build is skipped, not fatal.
        if (failed.add(className)) LOG.warn("plugin.xml names $className, which cannot be loaded: $e")
        null
    }

    /**
     * Creates [cls] the way the platform does: a Kotlin object gives its INSTANCE; otherwise the
     * constructor that takes the [Project], a [CoroutineScope], both, or nothing.
     */
    fun instantiate(cls: Class<*>, project: Project?, scope: CoroutineScope?): Any? = try {
        create(cls, project, scope)
    } catch (e: Throwable) {
        LOG.error("cannot create ${cls.name}", e)
        null
    }

    /** As [instantiate], but throws what the constructor threw. */
    fun create(cls: Class<*>, project: Project?, scope: CoroutineScope?): Any {
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }
            ?.let { it.isAccessible = true; return it.get(null) }
        val constructor = cls.declaredConstructors.sortedByDescending { it.parameterCount }.firstOrNull { c ->
            c.parameterTypes.all { (it == Project::class.java && project != null) || (it == CoroutineScope::class.java && scope != null) }
        } ?: error("no constructor of ${cls.name} takes (${listOfNotNull(project?.let { "Project" }, scope?.let { "CoroutineScope" }).joinToString()})")
        constructor.isAccessible = true
        return try {
            constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) project else scope }.toTypedArray())
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }

    internal fun children(element: Element, tag: String? = null): List<Element> {
        val nodes = element.childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
    }

    internal fun descendants(element: Element, tag: String): List<Element> {
        val nodes = element.getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }
}
