package cysara.agent

import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI

/**
 * Wrapping, selectable, non-editable text.
 *
 * @param text the text to display
 */
fun wrapping(text: String): JBTextArea = JBTextArea(text).apply {
    // Editing is off but selection still works, so the text can be copied.
    isEditable = false
    lineWrap = true
    wrapStyleWord = true
    // Not opaque, so the parent's background shows through.
    isOpaque = false
    font = JBUI.Fonts.label()
}
