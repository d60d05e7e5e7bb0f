// Stand-in for the IntelliJ Platform: a text editor and a second editor side by side in one tab.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane

open class TextEditorWithPreview(
    val textEditor: TextEditor,
    val previewEditor: FileEditor,
    private val name: String,
    layout: Layout,
) : UserDataHolderBase(), TextEditor {

    enum class Layout { SHOW_EDITOR, SHOW_PREVIEW, SHOW_EDITOR_AND_PREVIEW }

    private val splitComponent: JComponent = JPanel(BorderLayout())

    /** Which of the two editors the tab shows; setting it lays the tab out anew. */
    var layout: Layout = layout
        set(value) {
            field = value
            lay()
        }

    private fun lay() {
        splitComponent.removeAll()
        splitComponent.add(
            when (layout) {
                Layout.SHOW_EDITOR -> textEditor.getComponent()
                Layout.SHOW_PREVIEW -> previewEditor.getComponent()
                Layout.SHOW_EDITOR_AND_PREVIEW ->
                    JSplitPane(JSplitPane.HORIZONTAL_SPLIT, textEditor.getComponent(), previewEditor.getComponent()).apply {
                        resizeWeight = 0.5
                    }
            },
            BorderLayout.CENTER,
        )
        splitComponent.revalidate()
        splitComponent.repaint()
    }

    init {
        lay()
        Disposer.register(this, textEditor)
        Disposer.register(this, previewEditor)
    }

    override val editor: Editor get() = textEditor.editor

    override fun getComponent(): JComponent = splitComponent
    override fun getPreferredFocusedComponent(): JComponent? = textEditor.getPreferredFocusedComponent()
    override fun getName(): String = name
    override fun setState(state: FileEditorState) = textEditor.setState(state)
    override fun isModified(): Boolean = textEditor.isModified() || previewEditor.isModified()
    override fun isValid(): Boolean = textEditor.isValid() && previewEditor.isValid()
    override fun getFile(): VirtualFile? = textEditor.getFile()
    override fun addPropertyChangeListener(listener: PropertyChangeListener) = textEditor.addPropertyChangeListener(listener)
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = textEditor.removePropertyChangeListener(listener)
    override fun dispose() {}
}
