/*
 * Supplies one JSON schema provider per project. It matches every file whose name ends in the
 * CYSARA project extension and points it at a schema bundled as a class-path resource, marked as
 * embedded.
 */
package cysara.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import cysara.core.ProjectContext

/** Validates `*.cysara.json` project files against the bundled JSON Schema. */
class CysaraJsonSchemaProviderFactory : JsonSchemaProviderFactory {
    override fun getProviders(project: Project): List<JsonSchemaFileProvider> = listOf(
        object : JsonSchemaFileProvider {
            // Matching is by name suffix only, so any such file qualifies wherever it lies.
            override fun isAvailable(file: VirtualFile) = file.name.endsWith(ProjectContext.EXTENSION)
            override fun getName() = "CYSARA project"
            // Loaded relative to this class's resources.
            override fun getSchemaFile(): VirtualFile? = JsonSchemaProviderFactory.getResourceFile(
                CysaraJsonSchemaProviderFactory::class.java, "/cysara/schema/cysara-project.schema.json")
            override fun getSchemaType() = SchemaType.embeddedSchema
        },
    )
}
