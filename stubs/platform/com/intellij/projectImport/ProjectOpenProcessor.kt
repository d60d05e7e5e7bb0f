// Stand-in for the IntelliJ Platform: opens a kind of folder or file as a project (extension point
// com.intellij.projectOpenProcessor). The launcher asks these first when it opens a folder.
package com.intellij.projectImport

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class ProjectOpenProcessor {
    abstract val name: String

    open val icon: Icon? get() = null

    abstract fun canOpenProject(file: VirtualFile): Boolean

    open suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? = null
}
