// Stand-in for the IntelliJ Platform: gives a file's editor tab its title (plugin.xml:
// com.intellij.editorTabTitleProvider).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface EditorTabTitleProvider {
    /** The tab's title, or null to leave it to other providers (the file name when none gives one). */
    fun getEditorTabTitle(project: Project, file: VirtualFile): String?
}
