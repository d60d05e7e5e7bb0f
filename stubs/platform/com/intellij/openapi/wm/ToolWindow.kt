// Stand-in for the IntelliJ Platform: a tool window: a panel beside (or below) the editor area, shown and
// hidden through its button on the window's edge. Its content is made when it is first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

class ToolWindow internal constructor(
    val id: String,
    val project: Project,
    /** left, right or bottom. */
    var anchor: String,
    private val manager: ToolWindowManager,
) {
    /** Disposed with the project. */
    val disposable: Disposable = Disposer.newDisposable().also { Disposer.register(project, it) }

    val contentManager: ContentManager = ContentManager { SwingUtilities.invokeLater { layoutContents() } }
        .also { Disposer.register(disposable, it) }

    /** The tool window's panel, placed by the launcher. */
    val component: JPanel = JPanel(BorderLayout())

    var stripeTitle: String = id
        set(value) { field = value; manager.changedTitle(this) }

    var title: String? = null

    var isAvailable: Boolean = true

    internal var created: Boolean = false

    val isVisible: Boolean get() = manager.isShown(this)

    /**
     * Same as isVisible in this stub; in the platform it is true only while the tool window holds
     * the focus.
     */
    val isActive: Boolean get() = isVisible

    /** Shows the tool window, then runs [runnable]. */
    fun activate(runnable: Runnable?) {
        show(runnable)
    }

    fun show(runnable: Runnable? = null) {
        manager.show(this)
        runnable?.run()
    }

    fun hide(runnable: Runnable? = null) {
        manager.hide(this)
        runnable?.run()
    }

    private fun layoutContents() {
        component.removeAll()
        val contents = contentManager.contents
        when (contents.size) {
            0 -> {}
            1 -> component.add(contents[0].component, BorderLayout.CENTER)
            else -> component.add(JTabbedPane().apply { contents.forEach { addTab(it.displayName ?: "", it.component) } }, BorderLayout.CENTER)
        }
        component.revalidate()
        component.repaint()
    }
}
