// Stand-in for the IntelliJ Platform: a settings component kept in the config folder
// (<config>/options/<storage file>, as the class's @State names it). The stored state is read on first use:
// loadState() gets it, or noStateLoaded() is called when there is none; each modification is saved at once.
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/** Names the component and the file(s) it is stored in. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

/** A file in the config folder's options/ directory. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) {
    @Volatile
    private var current: T = initialState

    @Volatile
    private var loaded = false

    val state: T
        get() {
            if (!loaded) load()
            return current
        }

    open fun loadState(state: T) {
        current = state
        state.onModified = ::save
    }

    open fun noStateLoaded() {}

    private val annotation: State? get() = javaClass.getAnnotation(State::class.java)

    /** The storage file, or null for a component stored nowhere. */
    private fun file(): Path? {
        val name = annotation?.storages?.firstOrNull()?.value?.takeIf { it.isNotEmpty() } ?: return null
        return Paths.get(PathManager.getConfigPath(), "options", name)
    }

    @Synchronized
    private fun load() {
        if (loaded) return
        loaded = true
        current.onModified = ::save
        val element = try {
            file()?.takeIf { Files.isRegularFile(it) }?.let { componentElement(readRoot(it)) }
        } catch (e: Exception) {
            LOG.warn("cannot read ${file()}: $e")
            null
        }
        if (element == null) {
            noStateLoaded()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val fresh = current.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T
        fresh.readFrom(element)
        loadState(fresh)
    }

    @Synchronized
    private fun save() {
        val file = file() ?: return
        try {
            val root = if (Files.isRegularFile(file)) readRoot(file) else
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().let { doc ->
                    doc.createElement("application").also { doc.appendChild(it) }
                }
            val document = root.ownerDocument
            componentElement(root)?.let { root.removeChild(it) }
            // The indentation read back in is dropped, so that writing indents afresh.
            (0 until root.childNodes.length).map { root.childNodes.item(it) }
                .filter { it.nodeType == org.w3c.dom.Node.TEXT_NODE && it.textContent.isBlank() }
                .forEach { root.removeChild(it) }
            val component = document.createElement("component")
            component.setAttribute("name", annotation?.name ?: javaClass.simpleName)
            current.writeTo(document, component)
            root.appendChild(component)
            Files.createDirectories(file.parent)
            val transformer = TransformerFactory.newInstance().newTransformer().apply {
                setOutputProperty(OutputKeys.INDENT, "yes")
                setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
            }
            Files.newOutputStream(file).use { transformer.transform(DOMSource(document), StreamResult(it)) }
        } catch (e: Exception) {
            LOG.warn("cannot write $file: $e")
        }
    }

    private fun readRoot(file: Path): Element =
        Files.newInputStream(file).use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }

    private fun componentElement(root: Element): Element? {
        val name = annotation?.name ?: javaClass.simpleName
        val nodes = root.getElementsByTagName("component")
        return (0 until nodes.length).map { nodes.item(it) as Element }.firstOrNull { it.getAttribute("name") == name }
    }

    private companion object {
        val LOG = Logger.getInstance(SimplePersistentStateComponent::class.java)
    }
}
