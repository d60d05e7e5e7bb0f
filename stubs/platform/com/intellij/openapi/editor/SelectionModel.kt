// Stand-in for the IntelliJ Platform: the selected text of an editor.
package com.intellij.openapi.editor

interface SelectionModel {
    val selectionStart: Int
    val selectionEnd: Int
    val selectedText: String?

    fun hasSelection(): Boolean

    fun removeSelection()
}
