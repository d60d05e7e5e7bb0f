/*
 * Registers the browser tab as the only editor for BrowserFile instances and for no other kind of
 * file.
 */
package cysara.browser

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Turns a [BrowserFile] into the tab that displays it. */
class BrowserEditorProvider : FileEditorProvider, DumbAware {

    override fun accept(project: Project, file: VirtualFile): Boolean = file is BrowserFile

    /**
     * accept only checks the file's class, so no read action is needed.
     */
    override fun acceptRequiresReadAction(): Boolean = false

    override fun createEditor(project: Project, file: VirtualFile): FileEditor =
        BrowserEditor(project, file as BrowserFile)

    override fun getEditorTypeId(): String = "cysara-browser"

    /**
     * The platform's default editor for the file is not shown, so the browser tab is the file's
     * only view.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

}
