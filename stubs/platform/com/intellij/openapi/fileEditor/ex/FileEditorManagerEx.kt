// Stand-in for the IntelliJ Platform: the editor area's extra operations.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Wraps FileEditorManager; in the platform it extends that class.
 */
class FileEditorManagerEx private constructor(private val manager: FileEditorManager) {
    /** Shows the file's tab with its title and icon as the providers give them now. */
    fun updateFilePresentation(file: VirtualFile) = manager.updateFilePresentation(file)

    companion object {
        @JvmStatic
        fun getInstanceEx(project: Project): FileEditorManagerEx = FileEditorManagerEx(FileEditorManager.getInstance(project))
    }
}
