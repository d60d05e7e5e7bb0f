// Stand-in for the IntelliJ Platform: an editor with its settings and look.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings
import java.awt.Color
import javax.swing.border.Border

interface EditorEx : Editor {
    val settings: EditorSettings

    var border: Border?

    fun setBackgroundColor(color: Color?)
}
