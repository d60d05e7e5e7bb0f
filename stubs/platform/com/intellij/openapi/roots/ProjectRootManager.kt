// Stand-in for the IntelliJ Platform: a project's roots. A stand-in project is one folder, its one content root.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager private constructor(private val project: Project) {
    val contentRoots: Array<VirtualFile> get() = listOfNotNull(project.guessProjectDir()).toTypedArray()

    companion object {
        // This stub makes a new object per call; the platform keeps one per project.
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = ProjectRootManager(project)
    }
}
