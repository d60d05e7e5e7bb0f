package cysara.project

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.core.ProjectContext
import cysara.core.resourceIndex
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists

object ExampleProjects {

    /** Names of the bundled example projects. */
    val names: List<String>
        get() = resourceIndex("examples.index").map { it.substringBefore('/') }.distinct()

    /**
     * Copies example `example` into `directory` (creating it) and returns the
     * `*.cysara.json` file inside. The target must not exist yet or must be empty.
     */
    fun create(example: String, directory: Path): Path {
        // Only an existing, non-empty directory is rejected. `use` closes the directory listing
        // stream so its handle is released.
        if (directory.exists() && Files.list(directory).use { it.findAny().isPresent }) {
            error(CysaraBundle.message("example.not.empty"))
        }
        Files.createDirectories(directory)
        for (entry in resourceIndex("examples.index").filter { it.startsWith("$example/") }) {
            // Index entries are "<example>/<relative path>", and the example prefix is stripped.
            // For example, "demo/src/top.v" lands at directory/src/top.v.
            val target = directory.resolve(entry.substringAfter('/'))
            target.parent.createDirectories()
            // Every indexed entry must exist as a classpath resource; a missing one throws here.
            ExampleProjects::class.java.getResourceAsStream("/cysara/examples/$entry")!!.use { input ->
                Files.newOutputStream(target).use { input.copyTo(it) }
            }
        }
        NewProjectDefaults.apply(directory)
        Analytics.capture("project_created", mapOf("example" to example))
        // The example must contain a project file named after itself, e.g. "demo/demo.cysara.json".
        return directory.resolve("$example${ProjectContext.EXTENSION}")
    }

    /** Why `directory` cannot be used as a parent location, or `null` when it can. */
    fun locationProblem(directory: Path): String? {
        // The directory may not exist yet, so the nearest existing ancestor is checked instead.
        // This is null only when no path component exists at all.
        val ancestor = generateSequence(directory.toAbsolutePath()) { it.parent }.firstOrNull(Files::exists)
        return when {
            ancestor == null || !Files.isDirectory(ancestor) ->
                CysaraBundle.message("example.location.invalid", directory)
            // Creating and deleting a throwaway directory is the write test.
            else -> try {
                // The probe goes into the ancestor and is deleted at once, so a successful test
                // leaves nothing behind.
                Files.delete(Files.createTempDirectory(ancestor, ".cysara-write-test"))
                null
            } catch (e: Exception) {
                CysaraBundle.message("example.location.not.writable", ancestor)
            }
        }
    }

    /** Opens the project at `directory`, replacing `projectToClose`, if any. */
    fun open(directory: Path, projectToClose: Project?): Project? =
        ProjectManagerEx.getInstanceEx().openProject(
            directory,
            OpenProjectTask {
                runConfigurators = true
                isNewProject = true
                this.projectToClose = projectToClose
            },
        )
}
