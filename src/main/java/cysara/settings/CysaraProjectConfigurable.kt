/*
 * Project settings page that edits the project definition through CysaraProjectForm. reset loads
 * the current ProjectContext from CysaraProjectService into the form. If loading fails, it keeps
 * the message, and createComponent then shows only that message. apply turns the edited definition
 * into a preview context and validates it, including the compiler and board pair. It then writes
 * the definition and keeps the preview as the baseline that isModified compares against.
 */
package cysara.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import cysara.CysaraBundle
import cysara.actions.writeDefinition
import cysara.core.CycloneOpenFlow
import cysara.core.ProjectContext
import cysara.core.QuartusInstall
import cysara.project.CysaraProjectForm
import cysara.project.CysaraProjectService
import javax.swing.JComponent
import javax.swing.JPanel

class CysaraProjectConfigurable(private val project: Project) : Configurable {
    private val form by lazy { CysaraProjectForm(project) }
    private var context: ProjectContext? = null
    private var error: String? = null

    override fun getDisplayName() = CysaraBundle.message("settings.project.name")

    override fun createComponent(): JComponent {
        reset()
        error?.let { message -> return FormBuilder.createFormBuilder().addComponent(JBLabel(message)).addComponentFillVertically(JPanel(), 0).panel }
        return form.component
    }

    /**
     * A null edit counts as unmodified. With no loaded context, any non-null edit differs from
     * null, so the page reports it as modified.
     */
    override fun isModified() = form.edited()?.let { it != context?.definition } ?: false

    override fun apply() {
        // Nothing is saved when no context was loaded or the form yields no edited definition.
        val current = context ?: return
        val edited = form.edited() ?: return
        val path = current.filePath
        // Resolve the chosen board from the project's board catalogue,
        // falling back to the current board.
        val registry = cysara.project.CysaraProjectService.getInstance(project).boards
        val editedBoard = registry[edited.boardId] ?: current.board
        val preview = ProjectContext(path, edited, editedBoard)
        // Validation failures are rethrown as ConfigurationException, so the settings dialog shows
        // their message and nothing is written.
        try { preview.validate(); preview.validateBuildConstraints() } catch (error: Exception) {
            throw ConfigurationException(error.message)
        }
        // The Cyclone-open compiler only handles some Quartus boards; reject
        // unsupported ones up front with a clear message.
        if (edited.cycloneCompiler == CycloneOpenFlow.OPEN && preview.board.backend == QuartusInstall.BACKEND &&
            !CycloneOpenFlow.supports(preview.board)) {
            throw ConfigurationException(
                CysaraBundle.message("project.form.compiler.open.unsupported", preview.board.device))
        }
        writeDefinition(project, current, edited)
        context = preview
    }

    override fun reset() {
        // On failure, context and the form keep their previous values and only error is set. A
        // later successful load clears it.
        val loaded = try { CysaraProjectService.getInstance(project).current() } catch (e: Exception) { error = e.message; null } ?: return
        context = loaded
        error = null
        form.load(loaded.definition, loaded.root)
    }
}
