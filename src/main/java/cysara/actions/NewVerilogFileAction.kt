/*
 * Creates Verilog and SystemVerilog files from one of three named templates, then records each new
 * file in the project definition. After the base action writes the file, the service finds the
 * owning project file and loads its context. The new file's path is made relative to the context
 * root and appended to either the testbench list or the source list. The updated definition is
 * written later on the event queue. Errors while loading or computing the path show a warning
 * dialog, and the created file is still returned.
 */
package cysara.actions

import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import kotlin.io.path.relativeTo
import cysara.CysaraBundle
import cysara.lang.CysaraIcons
import cysara.project.CysaraProjectService

class NewVerilogFileAction : CreateFileFromTemplateAction(), DumbAware {
    override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
        builder.setTitle(CysaraBundle.message("new.file.title"))
            .addKind(CysaraBundle.message("new.file.module"), CysaraIcons.Verilog, "Verilog Module")
            .addKind(CysaraBundle.message("new.file.sv.module"), CysaraIcons.Verilog, "SystemVerilog Module")
            .addKind(CysaraBundle.message("new.file.testbench"), CysaraIcons.Verilog, "SystemVerilog Testbench")
    }

    override fun getActionName(directory: PsiDirectory, newName: String, templateName: String): String =
        CysaraBundle.message("new.file.title")

    override fun createFileFromTemplate(name: String, template: FileTemplate, dir: PsiDirectory): PsiFile? {
        val file = super.createFileFromTemplate(name, template, dir) ?: return null
        val project = dir.project
        val service = CysaraProjectService.getInstance(project)
        // A file with no virtual file, or one that no project file claims, is returned without
        // changing any definition.
        val vf = file.virtualFile ?: return file
        val projectFile = service.projectFileFor(vf) ?: return file
        try {
            val context = service.load(projectFile)
            // For example, root /p and file /p/rtl/top.v give "rtl/top.v", and Windows backslashes
            // become forward slashes. If the paths share no root, relativeTo throws and the catch
            // block below handles it.
            val relative = vf.toNioPath().relativeTo(context.root).toString().replace('\\', '/')
            val def = context.definition
            // Only the "SystemVerilog Testbench" kind contains "Testbench", so both module kinds
            // go to sources. distinct() stops a path that is already listed from being added a
            // second time.
            val updated = if (template.name.contains("Testbench")) {
                def.copy(testbenchSources = (def.testbenchSources + relative).distinct())
            } else {
                def.copy(sources = (def.sources + relative).distinct())
            }
            // invokeLater defers writeDefinition until after this creation call has returned.
            ApplicationManager.getApplication().invokeLater {
                writeDefinition(project, context, updated)
            }
        } catch (e: Exception) {
            Messages.showWarningDialog(project, e.message ?: e.toString(), CysaraBundle.message("error.title"))
        }
        return file
    }
}
