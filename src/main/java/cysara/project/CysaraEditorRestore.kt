/*
 * Watches files as they open and, when one that a CYSARA side-by-side provider accepts comes up
 * without a preview editor, closes and reopens it later on the UI thread. The reopen is recorded
 * by path, so each path gets at most one attempt. Unit tests skip the whole check.
 */
package cysara.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Reopens a file once when it was opened without a side-by-side editor
 * although one of the CYSARA side-by-side providers accepts it.
 */
class CysaraEditorRestore : FileEditorManagerListener {
    /**
     * Paths already reopened; if a reopen still yields no preview editor, the path stays here and
     * no loop starts.
     */
    private val reopened = HashSet<String>()

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        if (ApplicationManager.getApplication().isUnitTestMode) return
        if (file.path in reopened) return
        // A preview editor already present means there is nothing to restore.
        if (source.getAllEditors(file).any { it is TextEditorWithPreview }) return
        val isCysara = FileEditorProviderManager.getInstance()
            .getProviderList(source.project, file)
            .any { it.editorTypeId in SIDE_BY_SIDE }
        if (!isCysara) return
        reopened += file.path
        // The close and reopen run later on the UI thread and are dropped if the project has been
        // disposed by then.
        ApplicationManager.getApplication().invokeLater(
            {
                // The file may have been deleted or closed before the deferred call runs.
                if (file.isValid && source.isFileOpen(file)) {
                    // The reopened editor gets focus only if the file was selected before.
                    val selected = file in source.selectedFiles
                    source.closeFile(file)
                    source.openFile(file, selected)
                }
            },
            source.project.disposed,
        )
    }

    private companion object {
        /** Editor type ids of the side-by-side providers. */
        val SIDE_BY_SIDE = setOf("cysara-verilog-blocks", "cysara-board-view", "cysara-project-editor")
    }
}
