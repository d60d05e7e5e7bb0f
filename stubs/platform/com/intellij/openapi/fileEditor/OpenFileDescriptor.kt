// Stand-in for the IntelliJ Platform: a place in a file to go to: opens the file in the editor area and puts
// the text editor's caret at the offset (or line and column).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.text.JTextComponent

class OpenFileDescriptor private constructor(
    val project: Project,
    val file: VirtualFile,
    val offset: Int,
    val line: Int,
    val column: Int,
) {
    constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, offset, -1, -1)

    constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, -1, line, column)

    constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, -1)

    fun navigate(requestFocus: Boolean) {
        val editors = FileEditorManager.getInstance(project).openFile(file, requestFocus)
        val text = editors.filterIsInstance<TextEditor>().firstOrNull()?.editor ?: return
        val document = text.document
        val target = when {
            offset >= 0 -> offset
            line >= 0 && line < document.lineCount ->
                (document.getLineStartOffset(line) + maxOf(column, 0)).coerceAtMost(document.getLineEndOffset(line))
            else -> return
        }.coerceIn(0, document.textLength)
        (text.contentComponent as? JTextComponent)?.let { it.caretPosition = target.coerceAtMost(it.document.length) }
    }

    fun canNavigate(): Boolean = file.isValid
}
