// Stand-in for the IntelliJ Platform: the New File dialog: a name and one of the kinds (templates) offered.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

object CreateFileFromTemplateDialog {
    class Builder internal constructor(private val project: Project) {
        private class Kind(val name: String, val icon: Icon?, val templateName: String)

        private var title = "New File"
        private val kinds = mutableListOf<Kind>()

        fun setTitle(title: String): Builder = apply { this.title = title }

        fun addKind(kind: String, icon: Icon?, templateName: String): Builder = apply { kinds += Kind(kind, icon, templateName) }

        /** Shows the dialog; the name typed and the template of the kind chosen, or null when cancelled. */
        internal fun show(): Pair<String, String>? {
            // Unlike the IntelliJ Platform's show, which takes an error title, a preselected
            // template and a creator that makes the element, this only returns the typed name and
            // the chosen template name.
            val name = JTextField(24)
            val kind = JComboBox(kinds.toTypedArray()).apply {
                renderer = object : DefaultListCellRenderer() {
                    override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean) =
                        super.getListCellRendererComponent(list, (value as? Kind)?.name, index, isSelected, cellHasFocus).also {
                            (it as JLabel).icon = (value as? Kind)?.icon
                        }
                }
            }
            val panel = JPanel(BorderLayout(0, 6)).apply {
                add(JPanel(GridLayout(2, 1)).apply { add(JLabel("Name:")); add(name) }, BorderLayout.NORTH)
                add(kind, BorderLayout.CENTER)
            }
            val pane = JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
            val dialog = pane.createDialog(title)
            // The name field, not the OK button, has the focus when the dialog opens.
            dialog.addWindowFocusListener(object : WindowAdapter() {
                override fun windowGainedFocus(e: WindowEvent) {
                    name.requestFocusInWindow()
                }
            })
            dialog.isVisible = true
            dialog.dispose()
            val answer = pane.value
            val typed = name.text.trim()
            if (answer != JOptionPane.OK_OPTION || typed.isEmpty()) return null
            return typed to (kind.selectedItem as Kind).templateName
        }
    }
}
