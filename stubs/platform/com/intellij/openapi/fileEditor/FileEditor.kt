// Stand-in for the IntelliJ Platform: an editor of one file, shown in a tab of the editor area.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.beans.PropertyChangeListener
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
    fun getComponent(): JComponent

    fun getPreferredFocusedComponent(): JComponent?

    /** The editor's name, shown on its tab when a file has several editors. */
    fun getName(): String

    fun setState(state: FileEditorState)

    fun isModified(): Boolean

    fun isValid(): Boolean

    fun addPropertyChangeListener(listener: PropertyChangeListener)

    fun removePropertyChangeListener(listener: PropertyChangeListener)

    fun getFile(): VirtualFile? = null

    fun selectNotify() {}

    fun deselectNotify() {}
}

/** Stand-in for the IntelliJ Platform: an editor's saved position. */
interface FileEditorState

/** Stand-in for the IntelliJ Platform: how a provider's editor stands to the default text editor. */
enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR }
