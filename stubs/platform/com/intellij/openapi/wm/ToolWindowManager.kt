// Stand-in for the IntelliJ Platform: a project's tool windows, from plugin.xml's <toolWindow> entries.
// Each side (left, right, bottom) shows one tool window at a time, chosen by the buttons of its stripe;
// defaultToolWindowLayout extensions may move a tool window to another side.
package com.intellij.openapi.wm

import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.DefaultToolWindowLayoutBuilder
import com.intellij.toolWindow.DefaultToolWindowLayoutExtension
import java.awt.CardLayout
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.SwingUtilities

class ToolWindowManager private constructor(val project: Project) {
    private val windows = LinkedHashMap<String, ToolWindow>()
    private val factories = HashMap<String, ToolWindowFactory>()
    private val shown = HashMap<String, ToolWindow>()
    private val buttons = HashMap<ToolWindow, JToggleButton>()

    /** Per side: the panel showing the side's visible tool window. */
    private val sides = SIDES.associateWith { JPanel(CardLayout()).apply { isVisible = false } }

    /** Per side: the buttons that show and hide its tool windows. */
    private val stripes = SIDES.associateWith { side ->
        JPanel().apply { layout = BoxLayout(this, if (side == "bottom") BoxLayout.X_AXIS else BoxLayout.Y_AXIS) }
    }

    init {
        val placed = DefaultToolWindowLayoutBuilder().also { builder ->
            PluginXml.extensions<DefaultToolWindowLayoutExtension>("com.intellij.defaultToolWindowLayout")
                .forEach { runCatching { it.buildV2Layout(builder) }.onFailure { e -> LOG.error("tool window layout failed", e) } }
        }
        for (declaration in PluginXml.declarations("com.intellij.toolWindow")) {
            val id = declaration.attr("id") ?: continue
            val factory = PluginXml.extension(declaration, project) as? ToolWindowFactory ?: continue
            if (!runCatching { factory.shouldBeAvailable(project) }.getOrDefault(true)) continue
            // A top anchor, which the IntelliJ Platform supports, lands on the left here, as does
            // any other unrecognized anchor value.
            val anchor = when (id) {
                in placed.right.ids -> "right"
                in placed.left.ids -> "left"
                in placed.bottom.ids -> "bottom"
                else -> declaration.attr("anchor")?.takeIf { it in SIDES } ?: "left"
            }
            val window = ToolWindow(id, project, anchor, this)
            windows[id] = window
            factories[id] = factory
            sides.getValue(anchor).add(window.component, id)
            val button = JToggleButton(id).apply {
                addActionListener { if (isSelected) window.show() else window.hide() }
            }
            buttons[window] = button
            // The button stays whatever the window's isAvailable becomes, whereas the platform
            // removes the stripe button of an unavailable tool window.
            stripes.getValue(anchor).add(button)
            try {
                factory.init(window)
            } catch (e: Throwable) {
                LOG.error("init of tool window $id failed", e)
            }
        }
    }

    val toolWindowIds: Array<String> get() = windows.keys.toTypedArray()

    /** A tool window of the host's own (the Run window), registered on first use and filled by its user. */
    internal fun registerHostToolWindow(id: String, anchor: String): ToolWindow = windows[id] ?: ToolWindow(id, project, anchor, this).also { window ->
        windows[id] = window
        factories[id] = object : ToolWindowFactory {
            override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
        }
        val button = JToggleButton(id).apply { addActionListener { if (isSelected) window.show() else window.hide() } }
        buttons[window] = button
        onEdt {
            sides.getValue(anchor).add(window.component, id)
            stripes.getValue(anchor).add(button)
            stripes.getValue(anchor).revalidate()
        }
    }

    fun getToolWindow(id: String?): ToolWindow? = windows[id]

    /** The panel of a side (left, right, bottom), for the launcher. */
    fun side(anchor: String): JPanel = sides.getValue(anchor)

    /** The stripe of buttons of a side, for the launcher. */
    fun stripe(anchor: String): JPanel = stripes.getValue(anchor)

    internal fun isShown(window: ToolWindow): Boolean = shown[window.anchor] === window

    internal fun changedTitle(window: ToolWindow) = onEdt { buttons[window]?.text = window.stripeTitle }

    internal fun show(window: ToolWindow) = onEdt {
        if (!window.created) {
            window.created = true
            try {
                factories.getValue(window.id).createToolWindowContent(project, window)
            } catch (e: Throwable) {
                LOG.error("content of tool window ${window.id} failed", e)
            }
        }
        shown[window.anchor]?.let { buttons[it]?.isSelected = false }
        shown[window.anchor] = window
        buttons[window]?.isSelected = true
        val side = sides.getValue(window.anchor)
        (side.layout as CardLayout).show(side, window.id)
        side.isVisible = true
        side.parent?.revalidate()
        publisher().toolWindowShown(window)
        publisher().stateChanged(this)
    }

    internal fun hide(window: ToolWindow) = onEdt {
        if (shown[window.anchor] !== window) return@onEdt
        shown.remove(window.anchor)
        buttons[window]?.isSelected = false
        sides.getValue(window.anchor).isVisible = false
        sides.getValue(window.anchor).parent?.revalidate()
        publisher().stateChanged(this)
    }

    private fun publisher() = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)

    private fun onEdt(action: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
    }

    companion object {
        private val LOG = Logger.getInstance(ToolWindowManager::class.java)
        private val SIDES = listOf("left", "right", "bottom")

        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager =
            project.hostComponent("ToolWindowManager") { ToolWindowManager(project) }
    }
}
