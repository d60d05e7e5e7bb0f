/*
 * Gives a BrowserFile tab its own icon; returning null for other files, or when no icon is set,
 * lets other providers decide.
 */
package cysara.browser

import com.intellij.ide.FileIconProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/** Supplies a [BrowserFile]'s own icon. */
class BrowserFileIconProvider : FileIconProvider {

    override fun getIcon(file: VirtualFile, flags: Int, project: Project?): Icon? =
        (file as? BrowserFile)?.icon

}
