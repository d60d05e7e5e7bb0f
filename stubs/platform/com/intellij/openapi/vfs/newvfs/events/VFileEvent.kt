// Stand-in for the IntelliJ Platform: one change to a file, as VFS_CHANGES listeners hear it.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val file: VirtualFile?) {
    val path: String get() = file?.path.orEmpty()
}

/** The file's content changed on disk. */
class VFileContentChangeEvent(file: VirtualFile) : VFileEvent(file)
