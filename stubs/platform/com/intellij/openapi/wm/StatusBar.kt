// Stand-in for the IntelliJ Platform: the status bar at the bottom of a project's window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBar {
    val project: Project?

    /** Makes the widget [id] show its presentation afresh. */
    fun updateWidget(id: String)

    fun getWidget(id: String): StatusBarWidget?
}
