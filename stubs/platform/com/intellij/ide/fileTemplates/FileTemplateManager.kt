// Stand-in for the IntelliJ Platform: the plug-in's file templates, read from the class path's
// fileTemplates/internal/<name>.<extension>.ft files.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project
import java.nio.file.FileSystemNotFoundException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.name
import kotlin.io.path.readText

class FileTemplateManager private constructor() {
    private val internal: Map<String, FileTemplate> by lazy { read("fileTemplates/internal") }

    /** The internal template [templateName]; throws when there is none. */
    fun getInternalTemplate(templateName: String): FileTemplate =
        internal[templateName] ?: throw IllegalStateException("no internal file template '$templateName'")

    private fun read(folder: String): Map<String, FileTemplate> {
        val url = FileTemplateManager::class.java.classLoader.getResource(folder) ?: return emptyMap()
        val uri = url.toURI()
        val path = if (uri.scheme == "jar") {
            val fs = try {
                FileSystems.getFileSystem(uri)
            } catch (e: FileSystemNotFoundException) {
                FileSystems.newFileSystem(uri, emptyMap<String, Any>())
            }
            fs.getPath(folder)
        } else {
            Paths.get(uri)
        }
        return Files.list(path).use { files ->
            files.filter { it.name.endsWith(".ft") }.map { file ->
                val base = file.name.removeSuffix(".ft")
                FileTemplate(base.substringBeforeLast('.'), base.substringAfterLast('.', ""), file.readText())
            }.toList()
        }.associateBy { it.name }
    }

    companion object {
        private val instance = FileTemplateManager()

        /**
         * The project is ignored and all projects share one manager, whereas the IntelliJ Platform
         * keeps one per project.
         */
        @JvmStatic
        fun getInstance(project: Project): FileTemplateManager = instance
    }
}
