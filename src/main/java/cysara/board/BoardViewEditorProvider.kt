/*
 * Decides which .qsf and .cst files get a board view and builds that view. accept and createEditor
 * both resolve the file's board layout through layoutFor, which reads the project context under a
 * blocking read action. createEditor pairs the platform text editor with a BoardViewEditor in a
 * split that shows both sides.
 */
package cysara.board

import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.TextEditorWithPreview
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import cysara.CysaraBundle
import cysara.core.BoardLayout
import cysara.project.CysaraProjectService

/**
 * Offers a split board view for .qsf/.cst files whose board has a bundled
 * layout. The view hides the default text editor.
 */
class BoardViewEditorProvider : FileEditorProvider, DumbAware {
    /**
     * The extension check ignores case, so FOO.QSF also qualifies; a file is refused when
     * layoutFor finds no bundled layout for it.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean =
        (file.extension.equals("qsf", ignoreCase = true) ||
            file.extension.equals("cst", ignoreCase = true)) &&
            layoutFor(project, file) != null

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val text = TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
        val context = runReadActionBlocking {
            CysaraProjectService.getInstance(project).contextFor(file)
        }
        // The layout is looked up a second time here, and the !! throws if that lookup now returns
        // null; the view receives text.editor, the same editor shown on the text side of the
        // split.
        val view = BoardViewEditor(project, file, layoutFor(project, file)!!, context, text.editor)
        return TextEditorWithPreview(text, view, CysaraBundle.message("board.view.split"),
            TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW)
    }

    override fun getEditorTypeId() = "cysara-board-view"

    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

    /**
     * Returns null when the file has no context, the context has no board, or bundled has no
     * layout for the board id.
     */
    private fun layoutFor(project: Project, file: VirtualFile): BoardLayout? {
        // contextFor needs read access
        val id = runReadActionBlocking {
            CysaraProjectService.getInstance(project).contextFor(file)?.board?.id
        } ?: return null
        return BoardLayout.bundled(id)
    }
}
