// Stand-in for the IntelliJ Platform: a search over files of the project.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope(val project: Project?) : SearchScope() {
    abstract fun contains(file: VirtualFile): Boolean

    /** The project's files this scope holds. */
    fun files(): List<VirtualFile> = project?.let { ProjectFiles.all(it).filter(::contains) }.orEmpty()

    companion object {
        /** Every file under the project folder (hidden folders and build output left out). */
        @JvmStatic
        fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
            override fun contains(file: VirtualFile): Boolean = ProjectFiles.inProject(project, file)
            override fun toString(): String = "All of ${project.name}"
        }

        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = allScope(project)

        @JvmStatic
        fun fileScope(project: Project, file: VirtualFile): GlobalSearchScope = filesScope(project, listOf(file))

        @JvmStatic
        fun filesScope(project: Project, files: Collection<VirtualFile>): GlobalSearchScope = object : GlobalSearchScope(project) {
            private val paths = files.map { it.path }.toSet()
            override fun contains(file: VirtualFile): Boolean = file.path in paths
            override fun toString(): String = "Files $paths"
        }
    }
}
