// Stand-in for the IntelliJ Platform: a text editor and a second editor side by side in one tab; three buttons
// above them switch the layout (editor, editor and preview, preview), as the tab's toolbar does in the host.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.ButtonGroup
import javax.swing.JToggleButton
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

    /** The layout switch: one toggle button per layout. */
    private val switch = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).also { bar ->
        val group = ButtonGroup()
        for ((value, text) in listOf(Layout.SHOW_EDITOR to "Editor", Layout.SHOW_EDITOR_AND_PREVIEW to "Editor and Preview", Layout.SHOW_PREVIEW to "Preview")) {
            val button = JToggleButton(text).apply { addActionListener { this@TextEditorWithPreview.layout = value } }
            button.putClientProperty(Layout::class.java, value)
            group.add(button)
            bar.add(button)
        }
    }

    private fun lay() {
        splitComponent.removeAll()
        switch.components.forEach { (it as JToggleButton).isSelected = it.getClientProperty(Layout::class.java) == layout }
        splitComponent.add(switch, BorderLayout.NORTH)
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
    /**
     * Always the text editor's focus target in this stub, even when the layout shows only the
     * preview; the IntelliJ Platform's class gives the preview's preferred focused component in
     * SHOW_PREVIEW.
     */
    override fun getPreferredFocusedComponent(): JComponent? = textEditor.getPreferredFocusedComponent()
    override fun getName(): String = name
    /**
     * In this stub the state goes only to the text editor. The IntelliJ Platform's class takes a
     * combined state that also restores the preview's state and the layout.
     */
    override fun setState(state: FileEditorState) = textEditor.setState(state)
    override fun isModified(): Boolean = textEditor.isModified() || previewEditor.isModified()
    override fun isValid(): Boolean = textEditor.isValid() && previewEditor.isValid()
    override fun getFile(): VirtualFile? = textEditor.getFile()
    override fun addPropertyChangeListener(listener: PropertyChangeListener) = textEditor.addPropertyChangeListener(listener)
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = textEditor.removePropertyChangeListener(listener)
    override fun dispose() {}
}
