/*
 * Runs when a project opens. It loads the current project context and warns about toolchain parts
 * the context needs that are missing from the tool settings. Then, on the UI thread, it opens the
 * first listed source file if no editor is open.
 */
package cysara.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import cysara.core.ToolchainSetup
import cysara.settings.CysaraToolSettings
import cysara.settings.ToolchainGuide

/**
 * Warns about missing toolchain tools and opens the first source when no
 * editor is open yet.
 */
class CysaraStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        val service = CysaraProjectService.getInstance(project)
        // If the project has no project file that loads, the activity ends here, silently and with
        // no warning.
        val context = runCatching { service.current() }
            .getOrNull() ?: return

        val missing = ToolchainSetup.missing(
            settings = CysaraToolSettings.getInstance().tools,
            parts = ToolchainSetup.needed(context),
        )
        if (missing.isNotEmpty()) ToolchainGuide.notifyMissing(project, missing)

        // The project.disposed condition drops this deferred task if the project closes before it
        // runs.
        ApplicationManager.getApplication().invokeLater({
            val fileEditorManager = FileEditorManager.getInstance(project)
            // This is checked inside the deferred task, so any editors opened in the meantime are
            // left alone.
            if (fileEditorManager.openFiles.isNotEmpty()) return@invokeLater
            val first = context.definition.sources.firstOrNull() ?: return@invokeLater
            val path = context.resolve(first)
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return@invokeLater
            fileEditorManager.openFile(file, true)
        }, project.disposed)
    }
}
