// Stand-in for the IntelliJ Platform: a popup holding a component (shown in a Swing popup menu), and the
// builder of a popup list to choose an item from.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel

/** A popup showing [component]; with [requestFocus] false the focus stays where it was. */
open class MenuPopup(component: JComponent, requestFocus: Boolean) : JBPopup {
    private val menu = JPopupMenu().apply {
        layout = BorderLayout()
        isFocusable = requestFocus
        add(component, BorderLayout.CENTER)
    }

    override val content: JComponent = component

    override val isVisible: Boolean get() = menu.isVisible

    override fun show(point: RelativePoint) = menu.show(point.component, point.point.x, point.point.y)

    override fun showUnderneathOf(component: Component) = menu.show(component, 0, component.height)

    override fun showInCenterOf(component: Component) {
        val size = menu.preferredSize
        menu.show(component, (component.width - size.width) / 2, (component.height - size.height) / 2)
    }

    override fun cancel() {
        menu.isVisible = false
    }
}

class PopupChooserBuilder<T>(private val list: JList<T>) {
    private var title: String? = null
    private var requestFocus = true
    private var chosen: (T) -> Unit = {}

    fun setTitle(title: String?): PopupChooserBuilder<T> = apply { this.title = title }

    fun setRenderer(renderer: ListCellRenderer<in T>): PopupChooserBuilder<T> = apply { list.cellRenderer = renderer }

    /** Runs [callback] with the item clicked or picked with Enter. */
    fun setItemChosenCallback(callback: (T) -> Unit): PopupChooserBuilder<T> = apply { chosen = callback }

    /** Runs [callback] when an item of the list is clicked or picked with Enter. */
    fun setItemChoosenCallback(callback: () -> Unit): PopupChooserBuilder<T> = apply { chosen = { callback() } }

    fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> = apply { this.requestFocus = requestFocus }

    /** The stand-in's popups always close on a click outside them. */
    fun setCancelOnClickOutside(cancel: Boolean): PopupChooserBuilder<T> = this

    fun createPopup(): JBPopup {
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        if (list.selectedIndex < 0 && list.model.size > 0) list.selectedIndex = 0
        val panel = JPanel(BorderLayout())
        title?.let { panel.add(JLabel(it).apply { font = font.deriveFont(Font.BOLD); border = BorderFactory.createEmptyBorder(4, 6, 4, 6) }, BorderLayout.NORTH) }
        panel.add(JBScrollPane(list), BorderLayout.CENTER)
        val popup = MenuPopup(panel, requestFocus)
        fun choose() {
            val value = list.selectedValue ?: return
            popup.cancel()
            chosen(value)
        }
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                val index = list.locationToIndex(e.point)
                if (index < 0) return
                list.selectedIndex = index
                choose()
            }
        })
        list.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) choose()
                if (e.keyCode == KeyEvent.VK_ESCAPE) popup.cancel()
            }
        })
        return popup
    }
}
