// Stand-in for the IntelliJ Platform: a search field: a text field in a panel (the stand-in keeps no history).
package com.intellij.ui

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.event.DocumentListener

open class SearchTextField @JvmOverloads constructor(historyEnabled: Boolean = true) : JPanel(BorderLayout()) {
    /** The field typed into. */
    val textEditor: JBTextField = JBTextField()

    var text: String
        get() = textEditor.text
        set(value) {
            textEditor.text = value
        }

    init {
        add(textEditor, BorderLayout.CENTER)
    }

    fun addDocumentListener(listener: DocumentListener) {
        textEditor.document.addDocumentListener(listener)
    }
}
