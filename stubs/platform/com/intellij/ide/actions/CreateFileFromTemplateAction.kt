// Stand-in for the IntelliJ Platform: an action that asks for a name and a kind (buildDialog), makes the file
// from the kind's file template in the folder of the selected file (or the project folder) and opens it.
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.IncorrectOperationException
import java.nio.file.Files

abstract class CreateFileFromTemplateAction : AnAction() {
    protected abstract fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder)

    /** The name of the command that creates the file. */
    protected abstract fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String

    /**
     * Only a project is needed here, whereas the IntelliJ Platform also needs a directory view in
     * the data context and hides the action otherwise.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val selected = e.getData(CommonDataKeys.VIRTUAL_FILE)?.let { if (it.isDirectory) it else it.parent }
            ?: LocalFileSystem.getInstance().findFileByNioFile(project.projectDir) ?: return
        val directory = PsiManager.getInstance(project).findDirectory(selected) ?: return
        val builder = CreateFileFromTemplateDialog.Builder(project)
        buildDialog(project, directory, builder)
        val (name, templateName) = builder.show() ?: return
        var created: PsiFile? = null
        try {
            val template = FileTemplateManager.getInstance(project).getInternalTemplate(templateName)
            WriteCommandAction.runWriteCommandAction(project, getActionName(directory, name, templateName), null, {
                created = createFileFromTemplate(name, template, directory)
            })
        } catch (ex: Exception) {
            Messages.showErrorDialog(project, ex.message ?: ex.toString(), "Cannot Create File")
            return
        }
        created?.virtualFile?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    }

    /** Writes `<name>.<extension>` into [dir] from [template] with ${NAME} = [name]. */
    protected open fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? {
        val fileName = if (template.extension.isEmpty() || name.endsWith(".${template.extension}")) name else "$name.${template.extension}"
        val path = dir.virtualFile.toNioPath().resolve(fileName)
        if (Files.exists(path)) throw IncorrectOperationException("$fileName already exists")
        Files.writeString(path, template.getText(mapOf("NAME" to fileName.substringBeforeLast('.'))))
        val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null
        return PsiManager.getInstance(dir.project).findFile(file)
    }
}
