// Stand-in for the IntelliJ Platform: the Kotlin UI DSL's list cell renderer: [renderer] runs for each cell
// and adds its texts, shown side by side in the list's colours.
package com.intellij.ui.dsl.listCellRenderer

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

fun <T> listCellRenderer(renderer: LcrRow<T>.() -> Unit): ListCellRenderer<T> = ListCellRenderer { list, value, index, selected, focused ->
    val row = LcrRow(list, value, index, selected)
    row.renderer()
    row.component
}

class LcrTextInitParams(var foreground: Color)

class LcrRow<T> internal constructor(val list: JList<out T>, val value: T, val index: Int, val selected: Boolean) {
    internal val component = JPanel(FlowLayout(FlowLayout.LEFT, 4, 1)).apply {
        isOpaque = true
        background = if (selected) list.selectionBackground else list.background
    }

    fun text(text: String, init: LcrTextInitParams.() -> Unit = {}) {
        val params = LcrTextInitParams(if (selected) list.selectionForeground else list.foreground).apply(init)
        component.add(JLabel(text).apply { foreground = params.foreground; font = list.font })
    }
}

