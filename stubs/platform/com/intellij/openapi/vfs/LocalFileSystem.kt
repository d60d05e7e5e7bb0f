// Stand-in for the IntelliJ Platform: the files on this machine's disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class LocalFileSystem private constructor() : VirtualFileSystem() {
    override val protocol: String = "file"

    override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

    fun findFileByNioFile(file: Path): VirtualFile? {
        val path = file.toAbsolutePath().normalize()
        return if (Files.exists(path)) LocalFile(path) else null
    }

    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByNioFile(file)

    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    private inner class LocalFile(private val file: Path) : VirtualFile() {
        private val filePath: String = file.toString().replace('\\', '/')
        override fun getName(): String = file.fileName?.toString() ?: file.toString()
        override fun getPath(): String = filePath
        override fun isDirectory(): Boolean = Files.isDirectory(file)
        // This stub checks the disk on every call, unlike the platform, whose files turn invalid
        // only once a VFS refresh sees them deleted.
        override fun isValid(): Boolean = Files.exists(file)
        override fun isWritable(): Boolean = Files.isWritable(file)
        override fun getParent(): VirtualFile? = file.parent?.let { LocalFile(it) }
        override fun getChildren(): Array<VirtualFile> =
            if (!Files.isDirectory(file)) emptyArray() else
                Files.list(file).use { s -> s.sorted().map<VirtualFile> { LocalFile(it) }.toList() }.toTypedArray()
        override fun getFileSystem(): VirtualFileSystem = this@LocalFileSystem
        override fun getLength(): Long = Files.size(file)
        override fun contentsToByteArray(): ByteArray = Files.readAllBytes(file)
        override fun toNioPath(): Path = file
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
