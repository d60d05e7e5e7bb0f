/*
 * Opens the file from the service's projectFile() in an editor and focuses it, and does nothing
 * when that lookup returns null.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import cysara.project.CysaraProjectService

class OpenProjectSettingsFileAction : CysaraProjectAction() {
    override fun perform(project: Project, e: AnActionEvent) {
        val file = CysaraProjectService.getInstance(project).projectFile() ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }
}
