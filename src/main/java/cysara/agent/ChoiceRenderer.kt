/*
 * Draws a config choice by name and puts its description in the row's tooltip; an empty
 * description sets the tooltip to null, so none shows, and a null row draws nothing.
 */
package cysara.agent

import com.intellij.ui.ColoredListCellRenderer

import javax.swing.JList

/** Names in the picker; descriptions show as tooltips. */
internal class ChoiceRenderer : ColoredListCellRenderer<ConfigChoice>() {
    override fun customizeCellRenderer(
        list: JList<out ConfigChoice>, choice: ConfigChoice?, index: Int, selected: Boolean, hasFocus: Boolean,
    ) {
        if (choice == null) return
        append(choice.name)
        toolTipText = choice.description.ifEmpty { null }
    }
}
