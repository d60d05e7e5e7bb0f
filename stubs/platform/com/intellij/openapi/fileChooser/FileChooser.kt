// Stand-in for the IntelliJ Platform: picks files through a JFileChooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileFilter

object FileChooser {
    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
        chooseFiles(descriptor, project, null, toSelect).firstOrNull()

    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, parent: Component?, toSelect: VirtualFile?): VirtualFile? =
        chooseFiles(descriptor, project, parent, toSelect).firstOrNull()

    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? =
        chooseFiles(descriptor, project, parent, toSelect).firstOrNull()

    /** Lets the user pick files, and hands them to [callback] unless none was picked. */
    @JvmStatic
    fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: (List<VirtualFile>) -> Unit) {
        val files = chooseFiles(descriptor, project, null, toSelect)
        if (files.isNotEmpty()) callback(files.toList())
    }

    @JvmStatic
    fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, parent: Component?, toSelect: VirtualFile?): Array<VirtualFile> {
        // A choice queued with HostScript is returned without showing a dialog and without
        // checking it against the descriptor.
        com.intellij.idea.HostScript.nextChoice()?.let { scripted ->
            return listOfNotNull(LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Paths.get(scripted))).toTypedArray()
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            var result: Array<VirtualFile> = emptyArray()
            SwingUtilities.invokeAndWait { result = chooseFiles(descriptor, project, parent, toSelect) }
            return result
        }
        val chooser = JFileChooser(toSelect?.toNioPath()?.toFile() ?: project?.basePath?.let(::File)).apply {
            dialogTitle = descriptor.title
            fileSelectionMode = when {
                descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
                descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
                else -> JFileChooser.FILES_ONLY
            }
            isMultiSelectionEnabled = descriptor.chooseMultiple
            if (descriptor.extensions.isNotEmpty()) fileFilter = object : FileFilter() {
                override fun accept(f: File) = f.isDirectory || f.extension.lowercase() in descriptor.extensions
                override fun getDescription() = descriptor.extensions.joinToString { "*.$it" }
            }
        }
        val owner = parent ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return emptyArray()
        val picked = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
        // A picked file that the descriptor refuses is dropped silently, so the result can be
        // empty after the user approves; the IntelliJ Platform's chooser does not accept such a
        // file.
        return picked.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it.toPath()) }
            .filter { descriptor.isFileSelectable(it) }.toTypedArray()
    }
}
