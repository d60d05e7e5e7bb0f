/*
 * Serves project files with the project extension as a split view: the platform's JSON text editor
 * on one side and the form editor on the other, both working on the same document.
 */
package cysara.project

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
import cysara.core.ProjectContext

/** Opens `.cysara.json` files as the JSON text editor split with the project form. */
internal class CysaraProjectEditorProvider : FileEditorProvider, DumbAware {

    /**
     * Matched on the file name's suffix alone, not on its content.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean = file.name.endsWith(ProjectContext.EXTENSION)

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        // The form is built on this text editor's document, so both halves see and edit the same
        // text.
        val json = TextEditorProvider.getInstance().createEditor(project, file) as TextEditor
        val document = json.editor.document
        return TextEditorWithPreview(
            json,
            CysaraProjectEditor(project, file, document),
            CysaraBundle.message("project.editor.split"),
            TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW,
        )
    }

    override fun getEditorTypeId(): String = "cysara-project-editor"

    // Hide the bare JSON editor — this provider already shows it in the split.
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
