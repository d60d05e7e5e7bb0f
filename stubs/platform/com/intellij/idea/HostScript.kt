// Stand-in for the IntelliJ Platform (launcher): scripted runs. `--click <text>` (repeatable) clicks, in turn, the
// first showing, enabled button or menu item whose text is <text>, waiting up to 30 s for it to appear; the system
// property cysara.host.choose ("path;path;…") answers the file choosers, one path each, instead of asking, and
// cysara.host.answer (yes, no, ok or cancel) answers every yes/no and OK/Cancel question.
package com.intellij.idea

import com.intellij.openapi.diagnostic.Logger
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.AbstractButton
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.MenuSelectionManager
import javax.swing.SwingUtilities

object HostScript {
    private val LOG = Logger.getInstance("#host")

    /** The paths still to give to file choosers, from cysara.host.choose (read again when it is set anew). */
    private var choices: ConcurrentLinkedQueue<String>? = null
    private var chooseProperty: String? = null

    /** The next scripted answer to a file chooser, or null to ask the user. */
    @Synchronized
    fun nextChoice(): String? {
        val property = System.getProperty("cysara.host.choose")
        if (property != chooseProperty) {
            chooseProperty = property
            choices = property?.takeIf { it.isNotBlank() }
                ?.let { ConcurrentLinkedQueue(it.split(';').map(String::trim).filter(String::isNotEmpty)) }
        }
        return choices?.poll()?.also { LOG.info("file chooser: chose $it") }
    }

    /** The scripted answer to a question (lower case), from cysara.host.answer, or null to ask the user. */
    fun answer(): String? = System.getProperty("cysara.host.answer")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        ?.also { LOG.info("question: answered $it") }

    /** Clicks the buttons named [texts], one after the other, on a thread of its own. */
    fun click(texts: List<String>) {
        if (texts.isEmpty()) return
        Thread({
            for (text in texts) {
                val deadline = System.currentTimeMillis() + 30_000
                var button: AbstractButton? = null
                while (button == null && System.currentTimeMillis() < deadline) {
                    SwingUtilities.invokeAndWait { button = find(text) }
                    if (button == null) Thread.sleep(200)
                }
                val found = button
                if (found == null) {
                    LOG.warn("--click $text: no such button showing")
                    return@Thread
                }
                LOG.info("clicking $text")
                SwingUtilities.invokeLater {
                    found.doClick()
                    // A menu item clicked this way leaves its menu open; a user's click closes it.
                    if (found is JMenuItem && found !is JMenu) MenuSelectionManager.defaultManager().clearSelectedPath()
                }
                Thread.sleep(500)
            }
        }, "host-script").apply { isDaemon = true }.start()
    }

    private fun find(text: String): AbstractButton? =
        Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { search(it, text) }

    private fun search(component: Component, text: String): AbstractButton? {
        if (component is AbstractButton && component.isShowing && component.isEnabled && component.text?.trim() == text) return component
        val children = when (component) {
            is JMenu -> component.menuComponents
            is Container -> component.components
            else -> emptyArray()
        }
        return children.firstNotNullOfOrNull { search(it, text) }
    }
}
