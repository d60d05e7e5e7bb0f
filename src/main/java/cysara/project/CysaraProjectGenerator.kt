/*
 * A new-project wizard template that copies one bundled example into the new project directory.
 * Its peer offers a combo of example names and checks the location field against
 * ExampleProjects.locationProblem. generateProject then copies every indexed resource under the
 * chosen example's folder into the base directory, skipping existing files. It then applies
 * project defaults, records an analytics event, and refreshes the virtual file system.
 */
package cysara.project

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.util.ui.FormBuilder
import java.nio.file.Files
import java.nio.file.Paths
import javax.swing.Icon
import javax.swing.JComponent
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.core.resourceIndex
import cysara.lang.CysaraIcons

/**
 * Project wizard template that copies the chosen bundled example into the
 * new project directory.
 */
class CysaraProjectGenerator : WebProjectTemplate<CysaraProjectGenerator.Settings>() {

    /** The example chosen in the wizard. */
    data class Settings(var example: String = "blink")

    override fun getName(): String = CysaraBundle.message("example.generator.name")
    override fun getDescription(): String = CysaraBundle.message("example.generator.description")
    override fun getIcon(): Icon = CysaraIcons.Project

    override fun createPeer(): ProjectGeneratorPeer<Settings> {
        return object : ProjectGeneratorPeer<Settings> {
            /**
             * The combo's action listener updates this object, so until it fires, the example
             * stays at the Settings default.
             */
            private val settings = Settings()
            /**
             * Set only by the getComponent overload that receives the location field; when it is
             * null, validate reports nothing.
             */
            private var location: TextFieldWithBrowseButton? = null

            private val combo = ComboBox(ExampleProjects.names.toTypedArray()).apply {
                addActionListener { settings.example = selectedItem as String }
            }

            override fun getComponent(myLocationField: TextFieldWithBrowseButton, checkValid: Runnable): JComponent {
                location = myLocationField
                return getComponent()
            }

            override fun getComponent(): JComponent = FormBuilder.createFormBuilder()
                .addLabeledComponent(CysaraBundle.message("example.choose"), combo)
                .panel

            override fun buildUI(settingsStep: SettingsStep) {
                settingsStep.addSettingsField(CysaraBundle.message("example.choose"), combo)
            }

            override fun getSettings(): Settings = settings

            // Reports a problem with the chosen location, if any.
            override fun validate(): ValidationInfo? {
                val field = location ?: return null
                // Whitespace around the typed path is trimmed before it is checked; the problem
                // text is attached to the field's text box.
                val problem = ExampleProjects.locationProblem(Paths.get(field.text.trim())) ?: return null
                return ValidationInfo(problem, field.textField)
            }

            override fun isBackgroundJobRunning(): Boolean = false
        }
    }

    override fun generateProject(project: Project, baseDir: VirtualFile, settings: Settings, module: Module) {
        val root = baseDir.toNioPath()
        // Each index entry starts with the example folder; for example "blink/src/a.txt" is
        // written to "src/a.txt" under the project root.
        resourceIndex("examples.index")
            .filter { entry -> entry.startsWith("${settings.example}/") }
            .forEach { entry ->
                val target = root.resolve(entry.substringAfter('/'))
                // Never overwrite existing files.
                if (!Files.exists(target)) {
                    // Creates any missing parent directories before the file is written.
                    Files.createDirectories(target.parent)
                    // The !! throws if an entry in the index has no matching resource.
                    javaClass.getResourceAsStream("/cysara/examples/$entry")!!.use { input ->
                        Files.newOutputStream(target).use { out -> input.copyTo(out) }
                    }
                }
            }
        // Runs after all example files have been copied.
        NewProjectDefaults.apply(root)
        Analytics.capture("project_created", mapOf("example" to settings.example, "via" to "wizard"))
        // Synchronous, recursive refresh so the IDE sees files written through java.nio rather
        // than through the virtual file system.
        baseDir.refresh(false, true)
    }
}
