// Stand-in for the IntelliJ Platform (launcher): New Project: a location and one of the plug-in's project
// templates (plugin.xml: directoryProjectGenerator) with its settings form; the template fills the new folder
// once it is open as a project.
package com.intellij.idea

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.util.ui.FormBuilder
import java.awt.BorderLayout
import java.awt.CardLayout
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel

/**
 * Asks for a location and a template, shows the chosen template's settings card, and on OK returns
 * the new folder with a callback that generates into the opened project.
 */
class NewProjectDialog(private val templates: List<WebProjectTemplate<*>>) : DialogWrapper(null) {
    private val location = TextFieldWithBrowseButton().apply {
        text = Paths.get(System.getProperty("user.home"), "untitled").toString()
        addBrowseFolderListener(null, FileChooserDescriptorFactory.createSingleFolderDescriptor())
    }
    private val peers: List<ProjectGeneratorPeer<*>> = templates.map { it.createPeer() }
    private val choice = ComboBox(templates.indices.toList().toTypedArray()).apply {
        renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
                super.getListCellRendererComponent(list, (value as? Int)?.let { templates[it].getName() }, index, selected, focus)
        }
    }
    private val forms = JPanel(CardLayout())

    init {
        title = "New Project"
        // The empty callback means a peer asking for revalidation gets none here, unlike the
        // platform, which revalidates the dialog.
        peers.forEachIndexed { i, peer -> forms.add(peer.getComponent(location) {}, i.toString()) }
        choice.addActionListener { (forms.layout as CardLayout).show(forms, choice.selectedIndex.toString()) }
        init()
    }

    override fun createCenterPanel(): JComponent = JPanel(BorderLayout(0, 8)).apply {
        add(FormBuilder.createFormBuilder()
            .addLabeledComponent("Location:", this@NewProjectDialog.location)
            .addLabeledComponent("Template:", choice)
            .panel, BorderLayout.NORTH)
        add(forms, BorderLayout.CENTER)
    }

    override fun doValidate(): ValidationInfo? {
        val path = runCatching { Paths.get(location.text.trim()) }.getOrNull()
            ?: return ValidationInfo("Not a path", location.textField)
        if (Files.isDirectory(path) && Files.list(path).use { it.findAny().isPresent }) {
            return ValidationInfo("The folder is not empty", location.textField)
        }
        return peers[choice.selectedIndex].validate()
    }

    /** Shows the dialog; on OK makes the folder and returns it with what fills the opened project. */
    fun showAndCreate(): Pair<Path, (Project) -> Unit>? {
        if (!showAndGet()) return null
        val path = Paths.get(location.text.trim()).toAbsolutePath()
        Files.createDirectories(path)
        val index = choice.selectedIndex
        return path to { project -> generate(templates[index], peers[index], project, path) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> generate(template: WebProjectTemplate<T>, peer: ProjectGeneratorPeer<*>, project: Project, path: Path) {
        val dir = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return
        // An empty Module object is passed here, where the platform passes the project's real
        // module.
        template.generateProject(project, dir, (peer as ProjectGeneratorPeer<T>).getSettings(), object : Module {})
    }
}
