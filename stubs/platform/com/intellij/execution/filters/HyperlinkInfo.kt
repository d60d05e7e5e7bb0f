// Stand-in for the IntelliJ Platform: what a console link does when clicked.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
    fun navigate(project: Project)
}
