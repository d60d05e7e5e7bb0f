/*
 * Opens timing.json from the current context's build directory in a focused editor.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import cysara.CysaraBundle
import cysara.project.CysaraProjectService

class OpenReportAction : CysaraProjectAction() {
    override fun perform(project: Project, e: AnActionEvent) {
        val context = CysaraProjectService.getInstance(project).current()
        val report = context.buildDirectory.resolve("timing.json")
        // When the report is not a regular file, check throws IllegalStateException carrying the
        // localized report.missing message.
        check(Files.isRegularFile(report)) { CysaraBundle.message("report.missing") }
        // Refreshing before the lookup lets a report written outside the IDE be found. A failed
        // lookup ends the action quietly.
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(report) ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }
}
