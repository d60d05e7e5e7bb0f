// Stand-in for the IntelliJ Platform: hears files open and close in a project's editor area.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.EventListener

/**
 * Has no selectionChanged, which the platform's listener also offers.
 */
interface FileEditorManagerListener : EventListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> =
            Topic(FileEditorManagerListener::class.java, Topic.BroadcastDirection.TO_PARENT)
    }
}
