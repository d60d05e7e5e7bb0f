package cysara.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import cysara.CysaraBundle
import cysara.license.LicenseGate
import cysara.project.CysaraProjectService
import cysara.run.CysaraJobLock

/**
 * Base for the cysara project actions: enabled only when a cysara project file is present,
 * **no cysara job is running**, and the plugin is licensed. Any failure in [perform] is shown
 * in an error dialog.
 */
abstract class CysaraProjectAction : AnAction(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        // All four checks must hold; the project check comes first because the service lookup
        // needs a non-null project.
        e.presentation.isEnabled = project != null
            && !CysaraJobLock.isBusy()
            && CysaraProjectService.getInstance(project).projectFile() != null
            && LicenseGate.allowed()
    }

    /**
     * Final so subclasses can't skip the error handling; they implement perform instead.
     */
    final override fun actionPerformed(e: AnActionEvent) {
        // With no project there is nothing to act on, so the click is ignored.
        val project = e.project ?: return
        try {
            perform(project, e)
        } catch (ex: Exception) {
            // Any Exception from perform ends up here; a null message falls back to the
            // exception's own text.
            Messages.showErrorDialog(project, ex.message ?: ex.toString(), CysaraBundle.message("error.title"))
        }
    }

    abstract fun perform(project: Project, e: AnActionEvent)
}
