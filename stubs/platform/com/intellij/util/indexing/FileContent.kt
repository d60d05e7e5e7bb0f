// Stand-in for the IntelliJ Platform: a file's content as given to an indexer.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class FileContent(val file: VirtualFile, val contentAsText: CharSequence, val project: Project?) {
    val fileName: String get() = file.name
}
