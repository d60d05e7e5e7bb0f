// Stand-in for the IntelliJ Platform: undo and redo of a project's documents. A document's changes are
// recorded from the first time an editor of it is asked about; the changes made in one turn of the Swing
// event thread (one command) undo as one step.
package com.intellij.openapi.command.undo

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.util.WeakHashMap
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class UndoManager private constructor() {
    private class Change(val offset: Int, val old: String, val new: String)

    private inner class History(val document: Document) : DocumentListener {
        val undo = ArrayDeque<MutableList<Change>>()
        val redo = ArrayDeque<MutableList<Change>>()
        private var open: MutableList<Change>? = null
        var replaying = false

        override fun documentChanged(event: DocumentEvent) {
            if (replaying) return
            redo.clear()
            val group = open ?: mutableListOf<Change>().also {
                open = it
                undo.addLast(it)
                SwingUtilities.invokeLater { open = null }
            }
            group += Change(event.offset, event.oldFragment.toString(), event.newFragment.toString())
        }

        fun replay(from: ArrayDeque<MutableList<Change>>, to: ArrayDeque<MutableList<Change>>, back: Boolean) {
            val group = from.removeLastOrNull() ?: return
            open = null
            replaying = true
            try {
                val steps = if (back) group.asReversed() else group
                for (c in steps) {
                    if (back) document.replaceString(c.offset, c.offset + c.new.length, c.old)
                    else document.replaceString(c.offset, c.offset + c.old.length, c.new)
                }
            } finally {
                replaying = false
            }
            to.addLast(group)
        }
    }

    private val histories = WeakHashMap<Document, History>()

    private fun history(editor: FileEditor?): History? {
        val document = (editor as? TextEditor)?.editor?.document ?: return null
        return history(document)
    }

    @Synchronized
    private fun history(document: Document): History =
        histories.getOrPut(document) { History(document).also { document.addDocumentListener(it) } }

    /**
     * A null editor, or one that is not a text editor, gives false here, whereas the platform
     * takes a null editor as asking about global undo.
     */
    fun isUndoAvailable(editor: FileEditor?): Boolean = history(editor)?.undo?.isNotEmpty() == true

    fun isRedoAvailable(editor: FileEditor?): Boolean = history(editor)?.redo?.isNotEmpty() == true

    fun undo(editor: FileEditor?) {
        history(editor)?.let { it.replay(it.undo, it.redo, true) }
    }

    fun redo(editor: FileEditor?) {
        history(editor)?.let { it.replay(it.redo, it.undo, false) }
    }

    /** The platform's Undo ($Undo) or Redo ($Redo) action, on the editor in the event's context. */
    internal class PlatformAction(private val undo: Boolean) : DumbAwareAction(if (undo) "Undo" else "Redo") {
        init {
            // Without a display (tests) there is no toolkit to ask: Ctrl, as on Linux and Windows.
            val menu = if (java.awt.GraphicsEnvironment.isHeadless()) KeyEvent.CTRL_DOWN_MASK else Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
            shortcutSet = CustomShortcutSet(
                if (undo) KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu)
                else KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu or KeyEvent.SHIFT_DOWN_MASK),
            )
        }

        override fun actionPerformed(e: AnActionEvent) {
            val project = e.project ?: return
            val document = (e.getData(CommonDataKeys.EDITOR) ?: FileEditorManager.getInstance(project).selectedTextEditor)?.document ?: return
            val history = getInstance(project).history(document)
            if (undo) history.replay(history.undo, history.redo, true) else history.replay(history.redo, history.undo, false)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): UndoManager = project.hostComponent("UndoManager") { UndoManager() }
    }
}
