// Stand-in for the IntelliJ Platform: the code style settings in force (one set for all projects).
package com.intellij.application.options

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings

object CodeStyle {
    private val settings = CodeStyleSettings()

    /**
     * The argument is ignored here; IntelliJ may give a project its own settings.
     */
    @JvmStatic
    fun getSettings(project: Project?): CodeStyleSettings = settings

    @JvmStatic
    fun getSettings(editor: Editor): CodeStyleSettings = settings

    @JvmStatic
    fun getSettings(file: PsiFile): CodeStyleSettings = settings
}
