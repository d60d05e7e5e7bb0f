/*
 * Shows a run configuration's job in a read-only label and edits its project-file override,
 * copying values into the fields on reset and back on apply.
 */
package cysara.run

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.util.ui.FormBuilder
import javax.swing.JComponent
import javax.swing.JLabel
import cysara.CysaraBundle

/** UI for [CysaraRunConfiguration]: the job (read-only) and the project file. */
internal class CysaraRunConfigurationEditor(project: Project) : SettingsEditor<CysaraRunConfiguration>() {

    private val projectFile = TextFieldWithBrowseButton().apply {
        // The browse dialog offers only single files with the json extension.
        addBrowseFolderListener(project, FileChooserDescriptorFactory.createSingleFileDescriptor("json").withTitle(CysaraBundle.message("run.project.file")))
    }
    private val jobLabel = JLabel()

    override fun resetEditorFrom(s: CysaraRunConfiguration) {
        // A null stored path shows as an empty field.
        projectFile.text = s.options.projectFile.orEmpty()
        jobLabel.text = s.job.title
    }

    /**
     * Only the project file is written back; the job label is never applied.
     */
    override fun applyEditorTo(s: CysaraRunConfiguration) {
        // Trimming stores a whitespace-only entry as blank, which the configuration treats as no
        // override, falling back to the selected project.
        s.options.projectFile = projectFile.text.trim()
    }

    override fun createEditor(): JComponent = FormBuilder.createFormBuilder()
        .addLabeledComponent(CysaraBundle.message("run.job"), jobLabel)
        .addLabeledComponent(CysaraBundle.message("run.project.file"), projectFile)
        .addComponentToRightColumn(JLabel(CysaraBundle.message("run.project.file.hint")))
        .panel
}
