// Stand-in for the IntelliJ Platform: path and URL helpers for VirtualFiles.
package com.intellij.openapi.vfs

object VfsUtilCore {
    @JvmStatic
    fun pathToUrl(path: String): String = "file://" + path.replace('\\', '/')

    /** Whether [ancestor] contains [file]; with [strict] false a file counts as its own ancestor. */
    @JvmStatic
    fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
        var current: VirtualFile? = if (strict) file.parent else file
        while (current != null) {
            if (current == ancestor) return true
            current = current.parent
        }
        return false
    }
}
