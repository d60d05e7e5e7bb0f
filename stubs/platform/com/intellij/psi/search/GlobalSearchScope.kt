// Stand-in for the IntelliJ Platform: a search over files of the project.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class GlobalSearchScope(val project: Project?) : SearchScope() {
    abstract fun contains(file: VirtualFile): Boolean

    /** The project's files this scope holds. */
    fun files(): List<VirtualFile> = project?.let { ProjectFiles.all(it).filter(::contains) }.orEmpty()

    /**
     * Unlike the platform, allScope includes no library files.
     */
    companion object {
        /** Every file under the project folder (hidden folders and build output left out). */
        @JvmStatic
        fun allScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
            override fun contains(file: VirtualFile): Boolean = ProjectFiles.inProject(project, file)
            override fun toString(): String = "All of ${project.name}"
        }
    }
}
