// Stand-in for the IntelliJ Platform: a template for new projects (extension point
// com.intellij.directoryProjectGenerator), offered by the host's New Project dialog.
package com.intellij.ide.util.projectWizard

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import javax.swing.Icon
import javax.swing.JComponent

abstract class WebProjectTemplate<T> {
    abstract fun getName(): String

    abstract fun getDescription(): String?

    open fun getIcon(): Icon? = null

    abstract fun createPeer(): ProjectGeneratorPeer<T>

    /** Fills the new project's folder [baseDir]. */
    abstract fun generateProject(project: Project, baseDir: VirtualFile, settings: T, module: Module)
}

/** Stand-in for the IntelliJ Platform: a step of the new-project wizard, taking extra fields. */
interface SettingsStep {
    fun addSettingsField(label: String, field: JComponent)
}
