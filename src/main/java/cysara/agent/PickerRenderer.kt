package cysara.agent

import com.intellij.icons.AllIcons
import com.intellij.ui.ColoredListCellRenderer

import javax.swing.JList

import cysara.CysaraBundle

/** An entry of the agent picker, or the MANAGE entry with its settings icon. */
internal class PickerRenderer : ColoredListCellRenderer<Any>() {
    override fun customizeCellRenderer(
        list: JList<out Any>, value: Any?, index: Int, selected: Boolean, hasFocus: Boolean,
    ) {
        // Identity check against the shared MANAGE sentinel, not equals.
        if (value === AgentPanel.MANAGE) {
            icon = AllIcons.General.Settings
            append(CysaraBundle.message("agent.registry.manage"))
        } else {
            // A null entry renders as an empty row.
            append(value?.toString() ?: "")
        }
    }
}
