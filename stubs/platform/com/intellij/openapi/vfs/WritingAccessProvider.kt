// Stand-in for the IntelliJ Platform: may refuse writes to files (project-level extension point
// com.intellij.writingAccessProvider). FileDocumentManager.requestWriting and the text editor ask it.
package com.intellij.openapi.vfs

abstract class WritingAccessProvider {
    /** The files of [files] that may not be written; empty when all may. */
    open fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile> = emptyList()

    open fun isPotentiallyWritable(file: VirtualFile): Boolean = true

    /** Why the refused files are read-only. */
    open fun getReadOnlyMessage(): String = "Files are read-only"
}
