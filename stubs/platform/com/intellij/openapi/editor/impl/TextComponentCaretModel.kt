// Stand-in for the IntelliJ Platform: the caret model of an editor whose text is shown in a Swing text
// component holding the same text as its document.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.util.Disposer
import javax.swing.SwingUtilities
import javax.swing.event.CaretListener as SwingCaretListener
import javax.swing.text.JTextComponent

class TextComponentCaretModel(private val editor: Editor, private val text: JTextComponent) : CaretModel {
    private var last = LogicalPosition(0, 0)

    override val offset: Int get() = text.caretPosition

    override val logicalPosition: LogicalPosition get() = position(offset)

    /**
     * Off the event dispatch thread the move is only queued, so offset can still give the old
     * value after the call; the IntelliJ Platform moves the caret within the call.
     */
    override fun moveToOffset(offset: Int) = onEdt { text.caretPosition = offset.coerceIn(0, text.document.length) }

    override fun moveToLogicalPosition(pos: LogicalPosition) {
        val document = editor.document
        if (document.lineCount == 0) return
        val line = pos.line.coerceIn(0, document.lineCount - 1)
        val start = document.getLineStartOffset(line)
        moveToOffset((start + pos.column).coerceAtMost(document.getLineEndOffset(line)))
    }

    override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
        val swing = SwingCaretListener {
            val now = logicalPosition
            val before = last
            last = now
            if (now != before) listener.caretPositionChanged(CaretEvent(editor, before, now))
        }
        text.addCaretListener(swing)
        Disposer.register(parentDisposable) { text.removeCaretListener(swing) }
    }

    private fun position(offset: Int): LogicalPosition {
        val document = editor.document
        val at = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(at)
        return LogicalPosition(line, at - document.getLineStartOffset(line))
    }

    private fun onEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
}
