// Stand-in for the IntelliJ Platform: the caret of an editor.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener

interface CaretModel {
    /** The caret's offset in the document. */
    val offset: Int

    val logicalPosition: LogicalPosition

    fun moveToOffset(offset: Int)

    fun moveToLogicalPosition(pos: LogicalPosition)

    /** Tells [listener] of caret moves until [parentDisposable] is disposed. */
    fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}

/** Stand-in for the IntelliJ Platform: a line and column (both from 0). */
data class LogicalPosition(val line: Int, val column: Int)
