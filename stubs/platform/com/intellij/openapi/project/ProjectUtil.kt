// Stand-in for the IntelliJ Platform: the project folder as a VirtualFile.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
    @JvmStatic
    fun guessProjectDir(project: Project): VirtualFile? = project.guessProjectDir()
}

/** The project folder, or null when it is gone. */
fun Project.guessProjectDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(projectDir)
