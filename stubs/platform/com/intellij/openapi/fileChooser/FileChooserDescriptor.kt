// Stand-in for the IntelliJ Platform: what a file chooser may pick.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

open class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    val chooseMultiple: Boolean,
) {
    var title: String? = null
        private set

    /** File extensions (lowercase, without dot) that may be picked; empty for any. */
    var extensions: List<String> = emptyList()
        private set

    fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }

    /**
     * The description is ignored here, whereas the IntelliJ Platform shows it as the label of the
     * chooser's file filter.
     */
    fun withExtensionFilter(description: String, vararg extensions: String): FileChooserDescriptor =
        apply { this.extensions = extensions.map { it.lowercase() } }

    fun isFileSelectable(file: VirtualFile?): Boolean = file != null &&
        (if (file.isDirectory) chooseFolders else chooseFiles && (extensions.isEmpty() || file.extension?.lowercase() in extensions))
}

object FileChooserDescriptorFactory {
    @JvmStatic
    fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true, false)

    @JvmStatic
    fun createSingleFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, false)

    /** One file with the extension [extension]. */
    @JvmStatic
    fun createSingleFileDescriptor(extension: String): FileChooserDescriptor = createSingleFileDescriptor().withExtensionFilter(extension, extension)

    @JvmStatic
    fun createSingleFileNoJarsDescriptor(): FileChooserDescriptor = createSingleFileDescriptor()

    @JvmStatic
    fun createMultipleFilesNoJarsDescriptor(): FileChooserDescriptor = FileChooserDescriptor(true, false, true)

    @JvmStatic
    fun singleFile(): FileChooserDescriptor = createSingleFileDescriptor()
}
