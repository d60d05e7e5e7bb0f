// Stand-in for the IntelliJ Platform: opens the settings dialog with the configurables plugin.xml registers
// (applicationConfigurable, and projectConfigurable when there is a project): a list of pages on the left, the
// chosen page on the right, OK / Cancel / Apply below.
package com.intellij.openapi.options

import com.intellij.idea.PluginXml
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

class ShowSettingsUtil private constructor() {
    /** Opens the settings dialog on the page of [configurableClass]. */
    fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) {
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeLater { showSettingsDialog(project, configurableClass) }
        val pages = configurables(project)
        if (pages.none { configurableClass.isInstance(it) }) {
            LOG.warn("${configurableClass.name} is not registered as a configurable in plugin.xml")
        }
        SettingsDialog(project, pages, pages.firstOrNull { configurableClass.isInstance(it) }).show()
    }

    /** The registered configurables, created anew for each dialog. */
    private fun configurables(project: Project?): List<Configurable> {
        val declarations = PluginXml.declarations("com.intellij.applicationConfigurable") +
            (if (project != null) PluginXml.declarations("com.intellij.projectConfigurable") else emptyList())
        return declarations.mapNotNull { declaration ->
            val cls = declaration.className?.let { PluginXml.loadClass(it) } ?: return@mapNotNull null
            PluginXml.instantiate(cls, project, null) as? Configurable
        } + LanguageSettingsPages.configurables(project)
    }

    private class SettingsDialog(project: Project?, private val pages: List<Configurable>, selected: Configurable?) :
        DialogWrapper(project) {
        private val cards = JPanel(CardLayout())
        private val created = HashSet<Configurable>()
        private val error = JLabel(" ").apply { foreground = Color(0xC7, 0x22, 0x2D) }
        private val list = JList(pages.map { runCatching { it.getDisplayName() }.getOrDefault(it.javaClass.simpleName) }.toTypedArray())
        private val applyAction: Action = object : AbstractAction("Apply") {
            override fun actionPerformed(e: ActionEvent) {
                applyAll()
            }
        }

        init {
            title = "Settings"
            list.selectionMode = ListSelectionModel.SINGLE_SELECTION
            list.addListSelectionListener { if (!it.valueIsAdjusting) select(list.selectedIndex) }
            init()
            list.selectedIndex = pages.indexOf(selected).coerceAtLeast(0)
        }

        override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
            add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(list), cards).apply { dividerLocation = 200 }, BorderLayout.CENTER)
            add(error.apply { border = BorderFactory.createEmptyBorder(4, 4, 0, 4) }, BorderLayout.SOUTH)
            preferredSize = Dimension(980, 680)
        }

        override fun createActions(): Array<Action> = arrayOf(okAction, cancelAction, applyAction)

        private fun select(index: Int) {
            val page = pages.getOrNull(index) ?: return
            if (created.add(page)) {
                val component = try {
                    page.createComponent().also { page.reset() }
                } catch (e: Throwable) {
                    LOG.error("${page.javaClass.name}.createComponent failed", e)
                    null
                }
                cards.add(component ?: JLabel("(nothing to show)"), index.toString())
            }
            (cards.layout as CardLayout).show(cards, index.toString())
        }

        /** Applies every modified page; false when one refused. */
        private fun applyAll(): Boolean {
            for (page in created) {
                try {
                    if (page.isModified()) page.apply()
                } catch (e: ConfigurationException) {
                    error.text = e.message ?: e.title
                    list.selectedIndex = pages.indexOf(page)
                    return false
                }
            }
            error.text = " "
            return true
        }

        override fun doOKAction() {
            if (applyAll()) {
                super.doOKAction()
                disposePages()
            }
        }

        override fun doCancelAction() {
            super.doCancelAction()
            disposePages()
        }

        private fun disposePages() = created.forEach { runCatching { it.disposeUIResources() } }
    }

    companion object {
        private val LOG = Logger.getInstance(ShowSettingsUtil::class.java)
        private val instance = ShowSettingsUtil()

        @JvmStatic
        fun getInstance(): ShowSettingsUtil = instance
    }
}
