/*
 * Asks for a single bitstream file, filtered to the listed extensions, and starts the program-file
 * job with it. It inherits the project-file, job-lock and license checks of CysaraProjectAction.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import cysara.CysaraBundle
import cysara.run.CysaraConfigurationType
import cysara.run.CysaraJob

/**
 * Pick a bitstream (.fs/.rbf/.sof/.svf/.bit) and run the program-file job with it.
 */
class ImportBitstreamAction : CysaraProjectAction() {

    override fun perform(project: Project, e: AnActionEvent) {
        val descriptor = FileChooserDescriptorFactory.singleFile()
            .withExtensionFilter(CysaraBundle.message("bitstream.files"), "fs", "rbf", "sof", "svf", "bit")
            .withTitle(CysaraBundle.message("bitstream.choose"))
        // Cancelling the chooser gives null, which ends the action without running anything.
        val file = FileChooser.chooseFile(descriptor, project, null) ?: return
        CysaraConfigurationType.run(project, CysaraJob.PROGRAM_FILE, file.toNioPath())
    }
}
