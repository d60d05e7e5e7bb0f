// Stand-in for the IntelliJ Platform: the default editor of text files, a plain Swing text pane bound to the
// file's Document, with the code insight of the file's language. Typing into a file that a writing access
// provider refuses is undone, with its message.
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
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.awt.BorderLayout
import java.awt.Font
import java.beans.PropertyChangeListener
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager
import javax.swing.text.StyleConstants
import javax.swing.text.StyleContext
import javax.swing.text.TabSet
import javax.swing.text.TabStop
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

/**
 * The host's text editor: a Swing text pane kept in step with the Document both ways, coloured by the file type's
 * syntax highlighter and the code analysis ([EditorInsight]), with the code insight of the file's language on its
 * keys ([EditorActions]).
 */
class PlainTextEditor(
    val project: Project,
    private val file: VirtualFile,
    val document: Document,
) : UserDataHolderBase(), TextEditor {

    internal val textArea = EditorTextPane().apply {
        val style = styledDocument.getStyle(StyleContext.DEFAULT_STYLE)
        StyleConstants.setFontFamily(style, Font.MONOSPACED)
        StyleConstants.setFontSize(style, 13)
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        val tab = getFontMetrics(font).charWidth(' ') * 4f
        StyleConstants.setTabSet(style, TabSet(Array(80) { TabStop(tab * (it + 1)) }))
        text = this@PlainTextEditor.document.text
        caretPosition = 0
        ToolTipManager.sharedInstance().registerComponent(this)
    }

    private val scroll = JScrollPane(textArea)
    private val panel = JPanel(BorderLayout()).apply { add(scroll, BorderLayout.CENTER) }
    private var syncing = false

    /** The Editor the plug-in's code gets; [owner] leads back to this file editor. */
    inner class EditorImpl : Editor {
        val owner: PlainTextEditor get() = this@PlainTextEditor
        override val document: Document get() = this@PlainTextEditor.document
        override val contentComponent: JComponent get() = textArea
        override val project: Project get() = this@PlainTextEditor.project
        override val caretModel: CaretModel by lazy { TextComponentCaretModel(this, textArea) }
        override val selectionModel: SelectionModel by lazy { TextComponentSelectionModel(textArea) }
        override val scrollingModel: ScrollingModel by lazy { TextComponentScrollingModel(textArea) }
    }

    override val editor: Editor = EditorImpl()

    /** The file's PSI as it is now (parsed again after a change), or null for a file without one. */
    val psiFile: PsiFile? get() = if (file.isValid) PsiManager.getInstance(project).findFile(file) else null

    internal val insight = EditorInsight(this, file, textArea, panel)

    private val documentListener = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = onEdt {
            insight.documentChanged(event.offset, event.oldFragment.length, event.newFragment.length)
            if (syncing) return@onEdt
            syncing = true
            try {
                val swing = textArea.styledDocument
                val end = event.offset + event.oldFragment.length
                if (swing.length >= end) {
                    swing.remove(event.offset, event.oldFragment.length)
                    swing.insertString(event.offset, event.newFragment.toString(), null)
                } else {
                    textArea.text = document.text
                }
            } finally {
                syncing = false
            }
        }
    }

    init {
        document.addDocumentListener(documentListener, this)
        textArea.document.addDocumentListener(object : SwingDocumentListener {
            override fun insertUpdate(e: SwingDocumentEvent) = typed(e.offset, e.offset, textArea.document.getText(e.offset, e.length))
            override fun removeUpdate(e: SwingDocumentEvent) = typed(e.offset, e.offset + e.length, "")
            override fun changedUpdate(e: SwingDocumentEvent) {}
        })
        EditorActions.install(this)
        insight.start()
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

    /** Whether the document may be changed now (a writing access provider may refuse, with its message). */
    fun writable(): Boolean {
        if (!document.isWritable) return false
        val providers = PluginXml.extensions<WritingAccessProvider>("com.intellij.writingAccessProvider", project)
        if (providers.all { it.isPotentiallyWritable(file) }) return true
        return FileDocumentManager.getInstance().requestWriting(document, project)
    }

    private fun onEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)

    override fun getComponent(): JComponent = panel
    override fun getPreferredFocusedComponent(): JComponent = textArea
    override fun getName(): String = "Text"
    /**
     * The state is ignored here, unlike the IntelliJ Platform's text editor, which restores the
     * caret, selection and scroll position from a text editor state.
     */
    override fun setState(state: FileEditorState) {}
    override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(document)
    override fun isValid(): Boolean = file.isValid
    override fun getFile(): VirtualFile = file
    /**
     * Listeners are dropped here, so none hears when the modified state changes, unlike the
     * IntelliJ Platform's text editor, which fires that change to its property change listeners.
     */
    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}
    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}
    override fun dispose() = insight.dispose()
}
