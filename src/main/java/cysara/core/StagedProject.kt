/*
 * Copies a project's sources, plus its testbench sources when simulating, into a fresh temporary
 * directory under generated names. Each source file's directory and each configured include
 * directory is copied into a numbered include folder that holds only header-like files. Callers
 * hand the relative names in sources and includes to a tool run from root, turn tool messages back
 * into real paths with mapOutput, and must call close to delete the directory. If construction
 * fails, the partial directory is removed before the error is rethrown.
 */
package cysara.core

import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.writeText

class StagedProject(project: ProjectContext, simulation: Boolean, overrides: Map<Path, String> = emptyMap()) : Closeable {
    val root: Path
    val sources = mutableListOf<String>()
    val includes = mutableListOf<String>()
    val originalPaths = linkedMapOf<String, Path>()

    init {
        // A random UUID with its dashes removed gives each staging its own folder, so concurrent
        // builds do not collide.
        root = Path.of(System.getProperty("java.io.tmpdir"), "cysara-${UUID.randomUUID().toString().replace("-", "")}")
        Files.createDirectories(root)
        try {
            // Paths are resolved before distinct, so a file listed as both a source and a
            // testbench source is staged only once.
            val files = (project.definition.sources + if (simulation) project.definition.testbenchSources else emptyList())
                .map(project::resolve).distinct()
            // Parents of the staged files come first and so get the lowest inc indexes; for
            // example, two files in one folder plus one include directory yield inc0 and inc1.
            val includeDirectories = (files.mapNotNull(Path::getParent) + project.definition.includes.map(project::resolve)).distinct()
            includeDirectories.forEachIndexed { index, directory ->
                val target = Files.createDirectories(root.resolve("inc$index"))
                copyHeaders(directory, target)
                includes += "inc$index"
            }
            // Renaming to sourceN keeps files that share a name but live in different directories
            // from overwriting each other.
            files.forEachIndexed { index, source ->
                val name = "source$index.${source.extension}"
                val target = root.resolve(name)
                // An override replaces the file's content with in-memory text, but only when its
                // key equals the resolved path exactly; otherwise the file on disk is copied.
                overrides[source]?.let { target.writeText(it) } ?: Files.copy(source, target)
                sources += name
                originalPaths[name] = source
            }
        } catch (exception: Throwable) {
            // The caller never receives an object to close, so the partial staging directory has
            // to be deleted here.
            close()
            throw exception
        }
    }

    // Rewrites staged file names in tool output back to the original source paths.
    fun mapOutput(line: String): String = originalPaths.entries.fold(line) { result, (staged, original) ->
        result.replace("$staged:", "$original:")
    }

    @OptIn(ExperimentalPathApi::class)
    override fun close() {
        try {
            // The existence check lets close run more than once, and delete failures are swallowed
            // so close never throws.
            if (Files.exists(root)) root.deleteRecursively()
        } catch (ignored: IOException) {
        }
    }

    companion object {
        /**
         * Only files with these extensions are copied from include directories, and the match
         * ignores case.
         */
        private val headerExtensions = setOf("vh", "svh", "v", "sv", "hex", "mem")
        private val skippedDirectories = setOf("build", "bin", "obj")

        fun copyHeaders(source: Path, destination: Path) {
            Files.createDirectories(destination)
            // Sorting the listing makes the copy order the same on every run.
            Files.list(source).use { entries -> entries.toList() }.sorted().forEach { entry ->
                if (entry.isRegularFile(LinkOption.NOFOLLOW_LINKS) && entry.extension.lowercase() in headerExtensions) {
                    Files.copy(entry, destination.resolve(entry.name), StandardCopyOption.REPLACE_EXISTING)
                } else if (entry.isDirectory(LinkOption.NOFOLLOW_LINKS) && entry.name !in skippedDirectories && !entry.name.startsWith('.')) {
                    // Recursion keeps the subfolder layout but skips symlinked, dot-prefixed and
                    // build-output folders.
                    copyHeaders(entry, destination.resolve(entry.name))
                }
            }
        }
    }
}
