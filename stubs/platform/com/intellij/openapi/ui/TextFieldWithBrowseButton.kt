// Stand-in for the IntelliJ Platform: a text field with a button that picks a file or folder into it.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.BorderLayout
import java.nio.file.Paths
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

open class TextFieldWithBrowseButton : JPanel(BorderLayout()) {
    val textField: JTextField = JTextField(30)
    private val button = JButton("…")

    init {
        add(textField, BorderLayout.CENTER)
        add(button, BorderLayout.EAST)
    }

    var text: String
        get() = textField.text
        set(value) { textField.text = value }

    /** The button picks a file or folder as [descriptor] says, starting from the current text. */
    fun addBrowseFolderListener(project: Project?, descriptor: FileChooserDescriptor) {
        button.addActionListener {
            val current = runCatching { LocalFileSystem.getInstance().findFileByNioFile(Paths.get(text.trim())) }.getOrNull()
            FileChooser.chooseFile(descriptor, project, this, current)?.let { text = it.toNioPath().toString() }
        }
    }
}
