// Stand-in for the IntelliJ Platform: the default editor of text files, a plain Swing text area bound to the
// file's Document. Typing into a file that a writing access provider refuses is undone, with its message.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.idea.PluginXml
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.impl.TextComponentCaretModel
import com.intellij.openapi.editor.impl.TextComponentScrollingModel
import com.intellij.openapi.editor.impl.TextComponentSelectionModel
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider
import java.awt.Font
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent as SwingDocumentEvent
import javax.swing.event.DocumentListener as SwingDocumentListener

class TextEditorProvider private constructor() : FileEditorProvider {
    override fun accept(project: Project, file: VirtualFile): Boolean =
        !file.isDirectory && FileDocumentManager.getInstance().getDocument(file) != null

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val document = checkNotNull(FileDocumentManager.getInstance().getDocument(file)) { "${file.path} is not a text file" }
        return PlainTextEditor(project, file, document)
    }

    override fun getEditorTypeId(): String = "text-editor"

    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE

    companion object {
        private val instance = TextEditorProvider()

        @JvmStatic
        fun getInstance(): TextEditorProvider = instance
    }
}

/** The plain text editor: a JTextArea kept in step with the Document both ways. */
class PlainTextEditor(
    private val project: Project,
    private val file: VirtualFile,
    private val document: Document,
) : UserDataHolderBase(), TextEditor {

    val textArea = JTextArea(document.text).apply {
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        tabSize = 4
        caretPosition = 0
    }

    private val scroll = JScrollPane(textArea)
    private var syncing = false

    override val editor: Editor = object : Editor {
        override val document: Document get() = this@PlainTextEditor.document
        override val contentComponent: JComponent get() = textArea
        override val project: Project get() = this@PlainTextEditor.project
        override val caretModel: CaretModel by lazy { TextComponentCaretModel(this, textArea) }
        override val selectionModel: SelectionModel by lazy { TextComponentSelectionModel(textArea) }
        override val scrollingModel: ScrollingModel by lazy { TextComponentScrollingModel(textArea) }
    }

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = onEdt {
            if (syncing) return@onEdt
            syncing = true
            try {
                val end = event.offset + event.oldFragment.length
                if (textArea.text.length >= end) textArea.replaceRange(event.newFragment.toString(), event.offset, end)
                else textArea.text = document.text
            } finally {
                syncing = false
            }
        }
    }

    init {
        document.addDocumentListener(documentListener, this)
        textArea.document.addDocumentListener(object : SwingDocumentListener {
            override fun insertUpdate(e: SwingDocumentEvent) = typed(e.offset, e.offset, textArea.text.substring(e.offset, e.offset + e.length))
            override fun removeUpdate(e: SwingDocumentEvent) = typed(e.offset, e.offset + e.length, "")
            override fun changedUpdate(e: SwingDocumentEvent) {}
        })
    }

    private fun typed(start: Int, end: Int, text: String) {
        if (syncing) return
        syncing = true
        try {
            if (writable()) {
                document.replaceString(start, end, text)
            } else {
                // Put the refused edit back once Swing has finished its own notification.
                SwingUtilities.invokeLater {
                    syncing = true
                    try { textArea.text = document.text } finally { syncing = false }
                }
            }
        } finally {
            syncing = false
        }
    }

    private fun writable(): Boolean {
        if (!document.isWritable) return false
        val providers = PluginXml.extensions<WritingAccessProvider>("com.intellij.writingAccessProvider", project)
        if (providers.all { it.isPotentiallyWritable(file) }) return true
        return FileDocumentManager.getInstance().requestWriting(document, project)
    }

    private fun onEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)

    override fun getComponent(): JComponent = scroll
    override fun getPreferredFocusedComponent(): JComponent = textArea
    override fun getName(): String = "Text"
    override fun setState(state: FileEditorState) {}
    override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(document)
    override fun isValid(): Boolean = file.isValid
    override fun getFile(): VirtualFile = file
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun dispose() {}
}
