/*
 * Builds the Courses tool window: init sets the stripe title from the message bundle, and content
 * creation makes a CoursesPanel, ties its disposal to the tool window, adds its component as an
 * untitled content, then calls its load.
 */
package cysara.course

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import cysara.CysaraBundle

/** The "Courses" tool window. */
class CoursesToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun init(toolWindow: ToolWindow) { toolWindow.stripeTitle = CysaraBundle.message("course.window.title") }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = CoursesPanel(project)
        // Disposing the tool window's disposable also disposes the panel, so it is released
        // together with the window.
        Disposer.register(toolWindow.disposable, panel)
        toolWindow.contentManager.addContent(
            ContentFactory.getInstance().createContent(panel.component, "", false))
        panel.load()
    }
}
