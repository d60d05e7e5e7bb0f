/*
 * Opens files with a vcd extension, in any letter case, in the waveform editor instead of the text
 * editor.
 */
package cysara.wave

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class WaveformEditorProvider : FileEditorProvider, DumbAware {
    /**
     * A file with no extension has a null extension, which compares unequal, so it is rejected.
     */
    override fun accept(project: Project, file: VirtualFile): Boolean =
        file.extension.equals("vcd", ignoreCase = true)

    override fun createEditor(project: Project, file: VirtualFile): FileEditor =
        WaveformEditor(project, file)

    /**
     * Identifier under which the platform records this editor type.
     */
    override fun getEditorTypeId(): String = "cysara-waveform"

    // Replaces the default text editor tab.
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
