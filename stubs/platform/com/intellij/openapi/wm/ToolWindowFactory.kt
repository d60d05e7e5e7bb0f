// Stand-in for the IntelliJ Platform: fills a tool window registered in plugin.xml
// (<toolWindow id=… anchor=… factoryClass=…>).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
    /** Called once the tool window is first shown. */
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    /** Called when the tool window is registered. */
    fun init(toolWindow: ToolWindow) {}

    fun shouldBeAvailable(project: Project): Boolean = true
}
