// Stand-in for the IntelliJ Platform: a console link that opens a file at a line and column (both 0-based).
package com.intellij.execution.filters

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class OpenFileHyperlinkInfo(
    private val project: Project,
    val file: VirtualFile,
    val line: Int,
    val column: Int,
) : HyperlinkInfo {
    override fun navigate(project: Project) {
        OpenFileDescriptor(this.project, file, line, column).navigate(true)
    }
}
