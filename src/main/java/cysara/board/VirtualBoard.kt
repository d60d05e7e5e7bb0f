/*
 * Runs the simulation for a design whose board backend is the virtual one, by opening its
 * constraints file and starting the board view preview live. The license check and the constraints
 * extension check run on the caller's thread and throw before any UI work starts. The editor work
 * is posted to the EDT and dropped if the project is disposed first.
 */
package cysara.board

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import cysara.CysaraBundle
import cysara.core.ProjectContext
import cysara.license.LicenseGate

/**
 * The simulation backend: opens the design's constraints file in the board view editor,
 * shows its preview and starts it running live.
 */
object VirtualBoard {

    const val BACKEND = "virtual"

    fun isVirtual(context: ProjectContext) = context.board.backend == BACKEND

    fun run(project: Project, context: ProjectContext) {
        LicenseGate.require(project)
        val constraints = context.resolve(context.definition.constraints)
        // Only a constraints path ending in .qsf, in any letter case, is accepted; any other path
        // throws IllegalStateException with the bundled message.
        check(context.definition.constraints.endsWith(".qsf", ignoreCase = true)) {
            CysaraBundle.message("virtual.constraints", context.definition.constraints)
        }
        ApplicationManager.getApplication().invokeLater({
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(constraints)
                ?: return@invokeLater
            val editors = FileEditorManager.getInstance(project).openFile(file, true)
            // Only a split editor whose preview is a BoardViewEditor can run live; if the file
            // opens in any other editor, the run ends quietly.
            val split = editors.filterIsInstance<TextEditorWithPreview>()
                .firstOrNull { it.previewEditor is BoardViewEditor }
                ?: return@invokeLater
            // Only the editor-only layout is widened to show the preview; a preview-only layout is
            // left alone because the preview is already visible.
            if (split.layout == TextEditorWithPreview.Layout.SHOW_EDITOR) {
                split.layout = TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW
            }
            (split.previewEditor as BoardViewEditor).runLive()
        }, project.disposed)
    }
}
