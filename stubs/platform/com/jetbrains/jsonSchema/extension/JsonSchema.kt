// Stand-in for the IntelliJ Platform (JSON plug-in): JSON schemas for files. The stand-in's plain text editor
// does not validate; the providers are only read.
package com.jetbrains.jsonSchema.extension

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

enum class SchemaType { schema, userSchema, remoteSchema, embeddedSchema }

interface JsonSchemaFileProvider {
    fun isAvailable(file: VirtualFile): Boolean

    fun getName(): String

    fun getSchemaFile(): VirtualFile?

    fun getSchemaType(): SchemaType
}

interface JsonSchemaProviderFactory {
    fun getProviders(project: Project): List<JsonSchemaFileProvider>

    companion object {
        /** The class path resource [resourcePath] of [baseClass], when it is a file on disk. */
        @JvmStatic
        fun getResourceFile(baseClass: Class<*>, resourcePath: String): VirtualFile? {
            val url = baseClass.getResource(resourcePath) ?: return null
            // Resources inside a jar give null here, unlike the platform's lookup.
            if (url.protocol != "file") return null
            return LocalFileSystem.getInstance().findFileByNioFile(Paths.get(url.toURI()))
        }
    }
}
