package cysara.browser

import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Titles a browser tab with its page's title, shortened to 40 characters; a missing or
 * blank title falls back to the default tab name.
 */
class BrowserTabTitleProvider : EditorTabTitleProvider, DumbAware {

    /**
     * A 50-character title becomes its first 39 characters plus an ellipsis, 40 in all; returning
     * null lets the default tab name apply.
     */
    override fun getEditorTabTitle(project: Project, file: VirtualFile): String? =
        (file as? BrowserFile)?.pageTitle
            ?.takeIf(String::isNotBlank)
            ?.let { if (it.length > 40) it.take(39) + "\u2026" else it }

}
