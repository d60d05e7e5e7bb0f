// Stand-in for the IntelliJ Platform: the actions and groups plugin.xml registers under <actions>, by id.
// Platform groups named by <add-to-group> (MainMenu, ToolsMenu, ...) are empty groups the plug-in fills.
package com.intellij.openapi.actionSystem

import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import java.util.IdentityHashMap
import org.w3c.dom.Element

class ActionManager private constructor() : ActionManagerBase() {
    private val actions = LinkedHashMap<String, AnAction>()
    private val ids = IdentityHashMap<AnAction, String>()

    init {
        // The platform's own undo and redo, whose keys other actions borrow.
        registerAction("\$Undo", com.intellij.openapi.command.undo.UndoManager.PlatformAction(true))
        registerAction("\$Redo", com.intellij.openapi.command.undo.UndoManager.PlatformAction(false))
        PluginXml.descriptor?.actions.orEmpty().forEach { element ->
            PluginXml.children(element).forEach { register(it, null) }
        }
    }

    @Synchronized
    override fun findAction(id: String): AnAction? = actions[id]

    @Synchronized
    fun getId(action: AnAction): String? = ids[action]

    @Synchronized
    fun getActionIds(): List<String> = actions.keys.toList()

    @Synchronized
    fun registerAction(id: String, action: AnAction) {
        // A repeated id quietly replaces the earlier action here, while the platform reports a
        // duplicate action id as an error and keeps the first registration.
        actions[id] = action
        ids[action] = id
    }

    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
        com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal)

    /** A platform group such as MainMenu, made empty on first use. */
    @Synchronized
    fun group(id: String): DefaultActionGroup =
        actions[id] as? DefaultActionGroup ?: DefaultActionGroup().also { registerAction(id, it) }

    private fun register(element: Element, parent: DefaultActionGroup?) {
        when (element.tagName) {
            "action" -> {
                val id = element.getAttribute("id").ifEmpty { element.getAttribute("class") }
                val cls = PluginXml.loadClass(element.getAttribute("class")) ?: return
                val action = PluginXml.instantiate(cls, null, null) as? AnAction ?: return
                present(action, id, element)
                registerAction(id, action)
                parent?.add(action)
                placeIn(action, element)
            }
            "group" -> {
                val id = element.getAttribute("id")
                val className = element.getAttribute("class")
                val group = if (className.isEmpty()) DefaultActionGroup() else
                    PluginXml.loadClass(className)?.let { PluginXml.instantiate(it, null, null) } as? DefaultActionGroup ?: return
                group.isPopup = element.getAttribute("popup") == "true"
                present(group, id, element)
                if (id.isNotEmpty()) registerAction(id, group)
                PluginXml.children(element).forEach { register(it, group) }
                parent?.add(group)
                placeIn(group, element)
            }
            "separator" -> parent?.addSeparator()
            "reference" -> (getAction(element.getAttribute("ref").ifEmpty { element.getAttribute("id") })
                ?: return LOG.warn("plugin.xml refers to unknown action ${element.getAttribute("ref")}"))
                .let { parent?.add(it) }
        }
    }

    /** Text and description from plugin.xml, else from the resource bundle (action.<id>.text). */
    private fun present(action: AnAction, id: String, element: Element) {
        val descriptor = PluginXml.descriptor
        val presentation = action.templatePresentation
        element.getAttribute("text").ifEmpty { descriptor?.message("action.$id.text") ?: descriptor?.message("group.$id.text") }
            ?.takeIf { it.isNotEmpty() }?.let { presentation.text = it }
        element.getAttribute("description").ifEmpty { descriptor?.message("action.$id.description") }
            ?.takeIf { it.isNotEmpty() }?.let { presentation.description = it }
        if (presentation.text == null) presentation.text = id
    }

    private fun placeIn(action: AnAction, element: Element) {
        PluginXml.children(element, "add-to-group").forEach { add ->
            val target = group(add.getAttribute("group-id"))
            val relative = add.getAttribute("relative-to-action").takeIf { it.isNotEmpty() }?.let { getAction(it) }
            val children = target.childActionsOrStubs.toMutableList()
            val at = when (add.getAttribute("anchor")) {
                "first" -> 0
                "before" -> relative?.let { children.indexOf(it) }?.takeIf { it >= 0 } ?: children.size
                "after" -> relative?.let { children.indexOf(it) + 1 }?.takeIf { it > 0 } ?: children.size
                else -> children.size
            }
            children.add(at, action)
            children.forEach { target.remove(it) }
            children.forEach { target.add(it) }
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ActionManager::class.java)

        @Volatile
        private var instance: ActionManager? = null

        @JvmStatic
        fun getInstance(): ActionManager = instance ?: synchronized(this) {
            instance ?: ActionManager().also { instance = it }
        }
    }
}
