/*
 * Draws an auth method row as its name, followed by two spaces and the description in grey when
 * the description is not empty.
 */
package cysara.agent

import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes

import javax.swing.JList

@Suppress("UnstableApiUsage")
internal class AuthMethodRenderer : ColoredListCellRenderer<AuthMethod>() {
    override fun customizeCellRenderer(
        list: JList<out AuthMethod>, value: AuthMethod, index: Int, selected: Boolean, hasFocus: Boolean,
    ) {
        append(value.name)
        if (value.description.isNotEmpty()) {
            append("  ${value.description}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
    }
}
