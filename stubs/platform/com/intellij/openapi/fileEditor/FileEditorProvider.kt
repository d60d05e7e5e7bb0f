// Stand-in for the IntelliJ Platform: makes editors for the files it accepts (extension point
// com.intellij.fileEditorProvider).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean

    fun acceptRequiresReadAction(): Boolean = true

    fun createEditor(project: Project, file: VirtualFile): FileEditor

    /** The editor type's id, unique among providers. */
    fun getEditorTypeId(): String

    fun getPolicy(): FileEditorPolicy
}
