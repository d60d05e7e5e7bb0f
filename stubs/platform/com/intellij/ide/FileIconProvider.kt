// Stand-in for the IntelliJ Platform: gives a file its icon (plugin.xml: com.intellij.fileIconProvider).
package com.intellij.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface FileIconProvider {
    /** The file's icon, or null to leave it to other providers. */
    fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon?
}
