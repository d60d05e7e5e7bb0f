// Stand-in for the IntelliJ Platform: a kind of file store.
package com.intellij.openapi.vfs

abstract class VirtualFileSystem {
    abstract val protocol: String

    abstract fun findFileByPath(path: String): VirtualFile?
}
