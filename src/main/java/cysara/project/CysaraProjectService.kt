package cysara.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import cysara.core.BoardCatalog
import cysara.core.ProjectContext
import cysara.CysaraBundle
import java.nio.file.Path

/** The project's [ProjectContext], rebuilt on demand from the on-disk project file. */
@Service(Service.Level.PROJECT)
class CysaraProjectService(private val project: Project) {
    val boards: BoardCatalog get() = BoardCatalog.bundled

    /** The `<name>.cysara.json` found at the project root (or one level down). */
    fun projectFile(): VirtualFile? {
        val base = project.guessProjectDir() ?: return null
        // A marker at the root wins, and the search then goes one level down, skipping hidden
        // folders and "build".
        return base.findIn() ?: base.children
            .filter { it.isDirectory && !it.name.startsWith('.') && it.name != "build" }
            .firstNotNullOfOrNull { it.findIn() }
    }

    /**
     * The nearest project file in the folder of [file] or one of its ancestors
     * up to the project root, falling back to [projectFile].
     */
    fun projectFileFor(file: VirtualFile): VirtualFile? {
        val base = project.guessProjectDir()
        var dir: VirtualFile? = if (file.isDirectory) file else file.parent
        while (dir != null) {
            dir.findIn()?.let { return it }
            // The walk stops at the project root or on leaving it, so no marker outside the
            // project is picked up.
            if (dir == base || (base != null && !VfsUtilCore.isAncestor(base, dir, false))) break
            dir = dir.parent
        }
        return projectFile()
    }

    fun load(file: VirtualFile): ProjectContext =
        ProjectContext.load(Path.of(file.path), boards)

    fun current(): ProjectContext =
        load(checkNotNull(projectFile()) { CysaraBundle.message("project.none") })

    /** The [ProjectContext] for whatever project file encloses [file]. */
    fun contextFor(file: VirtualFile): ProjectContext? =
        projectFileFor(file)?.let { runCatching { load(it) }.getOrNull() }

    fun saveAll() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments()

    private fun VirtualFile.findIn(): VirtualFile? {
        val candidates = children.filter { !it.isDirectory && it.name.endsWith(ProjectContext.EXTENSION) }
        // A file named after its folder wins, and otherwise the alphabetically first one; for
        // folder "blink" that is "blink.cysara.json".
        return candidates.firstOrNull { it.name == "$name${ProjectContext.EXTENSION}" }
            ?: candidates.minByOrNull { it.name }
    }

    companion object {
        fun getInstance(project: Project): CysaraProjectService = project.service()
    }
}
