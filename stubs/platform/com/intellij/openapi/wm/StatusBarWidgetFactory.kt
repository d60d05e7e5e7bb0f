// Stand-in for the IntelliJ Platform: makes a status bar widget for each project window
// (extension point com.intellij.statusBarWidgetFactory).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBarWidgetFactory {
    fun getId(): String

    fun getDisplayName(): String

    fun isAvailable(project: Project): Boolean = true

    fun createWidget(project: Project): StatusBarWidget

    fun canBeEnabledOn(statusBar: StatusBar): Boolean = true
}
