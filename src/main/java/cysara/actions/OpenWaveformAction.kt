/*
 * Lets the user pick a single .vcd file and opens it in a focused editor. The action is enabled
 * only while a project is open.
 */
package cysara.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAware
import cysara.CysaraBundle

class OpenWaveformAction : AnAction(), DumbAware {
    /**
     * update only reads e.project, so it can run on the background thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The descriptor limits selection to one file with the vcd extension.
        val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor("vcd")
            .withTitle(CysaraBundle.message("waveform.open"))
        // Cancelling the chooser returns null and ends the action.
        val file = FileChooser.chooseFile(descriptor, project, null) ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }
}
