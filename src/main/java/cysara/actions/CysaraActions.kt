/*
 * Serializes a ProjectDefinition to JSON and writes it to the project file. It writes through the
 * editor's document when one is loaded and straight to disk otherwise, so the IDE's view of the
 * file stays consistent.
 */
package cysara.actions

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import cysara.CysaraBundle
import cysara.core.JsonFiles
import cysara.core.ProjectContext
import cysara.core.ProjectDefinition

/** Rewrite the project file from [definition], via the open document when there is one so the editor reloads it. */
fun writeDefinition(project: Project, context: ProjectContext, definition: ProjectDefinition) {
    val vf = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(context.filePath)
    val documents = FileDocumentManager.getInstance()
    val document = vf?.let(documents::getDocument)
    val text = JsonFiles.format.encodeToString(ProjectDefinition.serializer(), definition)
    // An open document is edited inside a write command, so the change goes through undo, and then
    // saved so the disk matches the editor.
    if (document != null) {
        WriteCommandAction.runWriteCommandAction(project, CysaraBundle.message("project.update"), null, {
            document.setText(text)
            documents.saveDocument(document)
        })
    } else {
        // With no loaded document, write the file directly, then refresh its VFS entry so the IDE
        // sees the new contents.
        JsonFiles.write(context.filePath, definition, ProjectDefinition.serializer())
        VfsUtil.markDirtyAndRefresh(false, false, false, vf)
    }
}
