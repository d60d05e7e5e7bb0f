// Stand-in for the IntelliJ Platform: hears the caret move.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import java.util.EventListener

interface CaretListener : EventListener {
    fun caretPositionChanged(event: CaretEvent) {}
}

class CaretEvent(val editor: Editor, val oldPosition: LogicalPosition, val newPosition: LogicalPosition)
