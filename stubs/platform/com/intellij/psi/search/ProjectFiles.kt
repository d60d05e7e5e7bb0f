// Stand-in for the IntelliJ Platform: the files of a project are the files under its folder, less hidden
// folders and the build output the plug-in excludes (`build`).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

internal object ProjectFiles {
    private val skipped = setOf("build", "node_modules")

    /** The last walk of each project folder, reused for a moment (searches ask for it many times in a row). */
    private val recent = java.util.WeakHashMap<Project, Pair<Long, List<VirtualFile>>>()

    fun all(project: Project): List<VirtualFile> {
        val now = System.currentTimeMillis()
        synchronized(recent) { recent[project]?.takeIf { now - it.first < 1000 }?.let { return it.second } }
        val files = walk(project)
        synchronized(recent) { recent[project] = now to files }
        return files
    }

    private fun walk(project: Project): List<VirtualFile> {
        val root = project.projectDir
        if (!Files.isDirectory(root)) return emptyList()
        val result = ArrayList<VirtualFile>()
        Files.walk(root).use { paths ->
            paths.filter { !it.isDirectory() && inProject(root, it) }
                .sorted()
                .forEach { path -> LocalFileSystem.getInstance().findFileByNioFile(path)?.let(result::add) }
        }
        return result
    }

    fun inProject(project: Project, file: VirtualFile): Boolean =
        runCatching { inProject(project.projectDir, java.nio.file.Paths.get(file.path).toAbsolutePath().normalize()) }.getOrDefault(false)

    private fun inProject(root: Path, path: Path): Boolean {
        if (!path.startsWith(root) || path == root) return false
        val relative = root.relativize(path)
        for (i in 0 until relative.nameCount - 1) {
            val part = relative.getName(i).name
            if (part.startsWith(".") || part in skipped) return false
        }
        return true
    }
}
