package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import cysara.run.CysaraConfigurationType
import cysara.run.CysaraJob

/** Base for the simple job actions: run a cysara job against the open project. */
abstract class JobAction(private val job: CysaraJob) : CysaraProjectAction() {
    override fun perform(project: Project, e: AnActionEvent) {
        // Errors thrown here reach the base class and are shown as an error dialog.
        CysaraConfigurationType.run(project, job)
    }
}
