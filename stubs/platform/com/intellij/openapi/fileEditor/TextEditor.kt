// Stand-in for the IntelliJ Platform: a file editor that shows its file's document in an Editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
    val editor: Editor
}
