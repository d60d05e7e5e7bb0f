// Stand-in for the IntelliJ Platform: finds a file's type from the file types plugin.xml registers
// (`<fileType extensions="v;sv" fileNames="..."/>`); any other file is plain text.
package com.intellij.openapi.fileTypes

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.vfs.VirtualFile

class FileTypeManager private constructor() {
    private class Claim(val type: FileType, val extensions: Set<String>, val fileNames: Set<String>)

    private val claims: List<Claim> by lazy {
        LanguageExtensions.fileTypes().map { registered ->
            val type = registered.instance as FileType
            fun list(attr: String) = registered.attr(attr).orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            Claim(type, list("extensions").map { it.lowercase() }.toSet() + type.defaultExtension.lowercase(), list("fileNames"))
        }
    }

    val registeredFileTypes: Array<FileType> get() = (claims.map { it.type } + PlainTextFileType.INSTANCE).toTypedArray()

    /**
     * An extension that no type claims gives plain text here, as does a name without a dot, unlike
     * the IntelliJ Platform, which gives its unknown file type for such files.
     */
    fun getFileTypeByExtension(extension: String): FileType =
        claims.firstOrNull { extension.lowercase() in it.extensions }?.type ?: PlainTextFileType.INSTANCE

    fun getFileTypeByFileName(fileName: String): FileType {
        claims.firstOrNull { fileName in it.fileNames }?.let { return it.type }
        val dot = fileName.lastIndexOf('.')
        return if (dot < 0) PlainTextFileType.INSTANCE else getFileTypeByExtension(fileName.substring(dot + 1))
    }

    fun getFileTypeByFile(file: VirtualFile): FileType = getFileTypeByFileName(file.name)

    companion object {
        private val instance = FileTypeManager()

        @JvmStatic
        fun getInstance(): FileTypeManager = instance
    }
}
