// Stand-in for the IntelliJ Platform: a small editor as a Swing component: a text area over its own Document
// (no highlighting in the stand-in); settings providers adjust its editor.
package com.intellij.ui

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorSettings
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.TextComponentCaretModel
import com.intellij.openapi.editor.impl.TextComponentScrollingModel
import com.intellij.openapi.editor.impl.TextComponentSelectionModel
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.UIManager
import javax.swing.border.Border

/** Adjusts an [EditorTextField]'s editor. */
fun interface EditorSettingsProvider {
    fun customizeSettings(editor: EditorEx)
}

open class EditorTextField(text: String, private val project: Project?, val fileType: FileType?) : JPanel(BorderLayout()) {
    val document: Document = Document(text)

    private val area = JTextArea(text)
    private val providers = mutableListOf<EditorSettingsProvider>()
    private var syncing = false

    /** The field's editor. */
    val editor: EditorEx = object : EditorEx {
        override val document: Document get() = this@EditorTextField.document
        override val contentComponent: JComponent get() = area
        override val project: Project? get() = this@EditorTextField.project
        override val caretModel: CaretModel by lazy { TextComponentCaretModel(this, area) }
        override val selectionModel: SelectionModel by lazy { TextComponentSelectionModel(area) }
        override val scrollingModel: ScrollingModel by lazy { TextComponentScrollingModel(area) }
        override val settings: EditorSettings = EditorSettings()
        override var border: Border?
            get() = area.border
            set(value) { area.border = value }

        override fun setBackgroundColor(color: Color?) {
            area.background = color
        }
    }

    var text: String
        get() = document.text
        set(value) {
            document.setText(value)
        }

    init {
        area.font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        area.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: javax.swing.event.DocumentEvent) {
                if (syncing) return
                syncing = true
                try { document.setText(area.text) } finally { syncing = false }
            }
        })
        document.addDocumentListener(object : com.intellij.openapi.editor.event.DocumentListener {
            override fun documentChanged(event: com.intellij.openapi.editor.event.DocumentEvent) {
                if (syncing) return
                syncing = true
                try { area.text = document.text } finally { syncing = false }
            }
        })
        add(area, BorderLayout.CENTER)
    }

    /** One line only (Enter does not break the line) or several. */
    fun setOneLineMode(oneLine: Boolean) {
        area.lineWrap = false
        // Enter still inserts a line break in this JTextArea, while the platform's one-line field
        // takes no line break.
        area.rows = if (oneLine) 1 else 0
    }

    /** A viewer shows the text without letting it be edited. */
    fun setViewer(viewer: Boolean) {
        area.isEditable = !viewer
    }

    /** Whether the text takes the look and feel's font rather than the editor's. */
    fun setFontInheritedFromLAF(inherited: Boolean) {
        area.font = if (inherited) UIManager.getFont("TextArea.font") ?: area.font else Font(Font.MONOSPACED, Font.PLAIN, 13)
    }

    fun addSettingsProvider(provider: EditorSettingsProvider) {
        providers += provider
        provider.customizeSettings(editor)
        // Only the soft-wrap setting reaches the text area, while the platform applies the other
        // editor settings a provider changes too.
        area.lineWrap = editor.settings.isUseSoftWraps
        area.wrapStyleWord = editor.settings.isUseSoftWraps
    }
}
