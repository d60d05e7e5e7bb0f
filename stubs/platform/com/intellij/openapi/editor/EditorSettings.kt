// Stand-in for the IntelliJ Platform: an editor's display settings.
package com.intellij.openapi.editor

class EditorSettings {
    var isUseSoftWraps: Boolean = false
    var isLineNumbersShown: Boolean = true
    var isFoldingOutlineShown: Boolean = true
    var additionalLinesCount: Int = 5
    var isCaretRowShown: Boolean = true
}
