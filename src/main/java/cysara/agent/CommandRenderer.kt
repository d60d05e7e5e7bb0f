package cysara.agent

import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes

import javax.swing.JList

/** One row of the command palette: the name, then the description greyed. */
internal class CommandRenderer : ColoredListCellRenderer<AvailableCommand>() {
    override fun customizeCellRenderer(
        list: JList<out AvailableCommand>, value: AvailableCommand,
        index: Int, selected: Boolean, hasFocus: Boolean,
    ) {
        // Example: a command named "help" shows as "/help  " followed by its greyed description.
        append("/${value.name}")
        append("  ${value.description}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
}
