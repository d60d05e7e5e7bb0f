// Stand-in for the IntelliJ Platform: lets files of the given types into an index.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.vfs.VirtualFile

open class DefaultFileTypeSpecificInputFilter(vararg fileTypes: FileType) : FileBasedIndex.InputFilter {
    private val types = fileTypes.toList()

    override fun acceptInput(file: VirtualFile): Boolean =
        FileTypeManager.getInstance().getFileTypeByFileName(file.name) in types
}
