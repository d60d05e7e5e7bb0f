// Stand-in for the IntelliJ Platform: the welcome screen as a list of tabs, one page each, from the registered
// welcomeTabFactory extensions. Disposing the screen disposes what the tabs registered under it.
package com.intellij.openapi.wm.impl.welcomeScreen

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

class TabbedWelcomeScreen : WelcomeScreen {
    val tabs: List<WelcomeScreenTab> = WelcomeTabFactory.WELCOME_TAB_FACTORY_EP.extensionList.flatMap { factory ->
        try {
            factory.createWelcomeTabs(this, this)
        } catch (e: Throwable) {
            LOG.error("${factory.javaClass.name}.createWelcomeTabs failed", e)
            emptyList()
        }
    }

    private val panel: JComponent by lazy {
        val cards = JPanel(CardLayout())
        val built = HashSet<Int>()
        val list = JList(tabs.map { it.getTitle() }.toTypedArray()).apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            fixedCellHeight = 28
        }
        list.addListSelectionListener {
            val index = list.selectedIndex
            if (it.valueIsAdjusting || index < 0) return@addListSelectionListener
            if (built.add(index)) cards.add(JScrollPane(tabs[index].getAssociatedComponent()).apply { border = null }, index.toString())
            (cards.layout as CardLayout).show(cards, index.toString())
        }
        if (tabs.isNotEmpty()) list.selectedIndex = 0
        JPanel(BorderLayout()).apply {
            add(JScrollPane(list).apply { preferredSize = Dimension(200, 0) }, BorderLayout.WEST)
            add(cards, BorderLayout.CENTER)
        }
    }

    override fun getWelcomePanel(): JComponent = panel

    override fun dispose() {}

    /** A tab whose page is built once, on first show. */
    abstract class DefaultWelcomeScreenTab(private val title: String) : WelcomeScreenTab {
        private val component: JComponent by lazy { buildComponent() }

        protected abstract fun buildComponent(): JComponent

        override fun getTitle(): String = title

        override fun getAssociatedComponent(): JComponent = component
    }

    private companion object {
        val LOG = Logger.getInstance(TabbedWelcomeScreen::class.java)
    }
}
