// Stand-in for the IntelliJ Platform: the selection and scrolling of an editor whose text is shown in a Swing
// text component.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import java.awt.Rectangle
import javax.swing.JViewport
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

class TextComponentSelectionModel(private val text: JTextComponent) : SelectionModel {
    override val selectionStart: Int get() = text.selectionStart
    override val selectionEnd: Int get() = text.selectionEnd
    override val selectedText: String? get() = text.selectedText

    override fun hasSelection(): Boolean = text.selectionStart != text.selectionEnd

    override fun removeSelection() = onEdt { text.select(text.caretPosition, text.caretPosition) }
}

class TextComponentScrollingModel(private val text: JTextComponent) : ScrollingModel {
    override fun scrollToCaret(scrollType: ScrollType) = onEdt {
        val caret = runCatching { text.modelToView2D(text.caretPosition)?.bounds }.getOrNull() ?: return@onEdt
        val viewport = SwingUtilities.getAncestorOfClass(JViewport::class.java, text) as? JViewport
        // Every scroll type other than MAKE_VISIBLE centres the caret here, RELATIVE, CENTER_UP
        // and CENTER_DOWN included; the IntelliJ Platform places the caret differently for each
        // type.
        if (scrollType == ScrollType.MAKE_VISIBLE || viewport == null) {
            text.scrollRectToVisible(caret)
        } else {
            val height = viewport.extentSize.height
            text.scrollRectToVisible(Rectangle(caret.x, (caret.y - height / 2).coerceAtLeast(0), caret.width, height))
        }
    }
}

private fun onEdt(action: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
