/*
 * Offers a dialog for picking a bundled example project and a target folder, then creates that
 * example there and opens it. The chooser is filled from ExampleProjects.names, and
 * ExampleProjects.locationProblem decides whether OK is allowed for the typed path. Once the
 * dialog is confirmed, the project is created, the local file system is refreshed at the new root,
 * and the project is opened. Any exception during those steps is shown in an error dialog instead
 * of propagating.
 */
package cysara.project

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ui.FormBuilder
import java.nio.file.Paths
import javax.swing.JComponent
import cysara.CysaraBundle

class NewExampleProjectAction : AnAction(), DumbAware {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun actionPerformed(e: AnActionEvent) {
        val dialog = object : DialogWrapper(e.project) {
            val example = ComboBox(ExampleProjects.names.toTypedArray())
            // The default target is the user's home folder joined with CysaraProjects and blink,
            // and the browse button limits picks to a single folder.
            val location = TextFieldWithBrowseButton().apply { text = Paths.get(System.getProperty("user.home"), "CysaraProjects", "blink").toString(); addBrowseFolderListener(e.project, FileChooserDescriptorFactory.createSingleFolderDescriptor()) }
            init {
                title = CysaraBundle.message("example.generator.name")
                // Choosing another example replaces only the last path segment, so
                // ~/CysaraProjects/blink becomes ~/CysaraProjects/<chosen name> and a parent
                // folder the user picked is kept.
                example.addActionListener { location.text = Paths.get(location.text).resolveSibling(example.selectedItem as String).toString() }
                init()
            }
            override fun createCenterPanel(): JComponent = FormBuilder.createFormBuilder().addLabeledComponent(CysaraBundle.message("example.choose"), example).addLabeledComponent(CysaraBundle.message("example.location"), location).panel
            // Validation and creation both trim the text, so stray spaces do not change the
            // checked path; a null problem enables OK.
            override fun doValidate(): ValidationInfo? = ExampleProjects.locationProblem(Paths.get(location.text.trim()))?.let { ValidationInfo(it, location.textField) }
        }
        if (!dialog.showAndGet()) return
        // If the exception has no message, its toString is shown instead, so the dialog is never
        // empty.
        try {
            val root = Paths.get(dialog.location.text.trim())
            ExampleProjects.create(dialog.example.selectedItem as String, root)
            // The refresh makes the freshly written files visible to the IDE before the project is
            // opened.
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(root)
            ExampleProjects.open(root, null)
        } catch (error: Exception) { Messages.showErrorDialog(e.project, error.message ?: error.toString(), CysaraBundle.message("error.title")) }
    }
}
