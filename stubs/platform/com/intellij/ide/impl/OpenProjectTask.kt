// Stand-in for the IntelliJ Platform: how to open a project.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

class OpenProjectTask internal constructor(
    val forceOpenInNewFrame: Boolean,
    val projectToClose: Project?,
    val isNewProject: Boolean,
    val runConfigurators: Boolean,
    /** Runs once the project is made, before its startup activities start. */
    val beforeOpen: ((Project) -> Unit)?,
)

class OpenProjectTaskBuilder internal constructor() {
    var forceOpenInNewFrame: Boolean = false
    var projectToClose: Project? = null
    var isNewProject: Boolean = false
    var runConfigurators: Boolean = false
    var beforeOpen: ((Project) -> Unit)? = null
}

fun OpenProjectTask(buildAction: OpenProjectTaskBuilder.() -> Unit): OpenProjectTask =
    OpenProjectTaskBuilder().apply(buildAction).let {
        OpenProjectTask(it.forceOpenInNewFrame, it.projectToClose, it.isNewProject, it.runConfigurators, it.beforeOpen)
    }
