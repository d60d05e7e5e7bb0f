// Stand-in for the IntelliJ Platform: a list cell renderer built from coloured text fragments (rendered as HTML
// in a JLabel).
package com.intellij.ui

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

abstract class ColoredListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
    private val fragments = StringBuilder()

    init {
        isOpaque = true
        border = EmptyBorder(1, 4, 1, 4)
    }

    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

    fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

    fun append(fragment: String, attributes: SimpleTextAttributes) {
        var html = fragment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;")
        attributes.fgColor?.let { html = "<font color='#%06x'>%s</font>".format(it.rgb and 0xFFFFFF, html) }
        if (attributes.style and SimpleTextAttributes.STYLE_BOLD != 0) html = "<b>$html</b>"
        if (attributes.style and SimpleTextAttributes.STYLE_ITALIC != 0) html = "<i>$html</i>"
        if (attributes.style and SimpleTextAttributes.STYLE_SMALLER != 0) html = "<small>$html</small>"
        fragments.append(html)
        text = "<html>$fragments</html>"
    }

    fun clear() {
        fragments.setLength(0)
        text = ""
        icon = null
        toolTipText = null
    }

    override fun getListCellRendererComponent(
        list: JList<out T>, value: T?, index: Int, selected: Boolean, cellHasFocus: Boolean,
    ): Component {
        clear()
        background = if (selected) list.selectionBackground else list.background
        foreground = if (selected) list.selectionForeground else list.foreground
        font = list.font
        customizeCellRenderer(list, value, index, selected, cellHasFocus)
        if (fragments.isEmpty()) text = " "
        return this
    }

    private companion object {
        @Suppress("unused") val defaults = UIManager.getDefaults()
    }
}
