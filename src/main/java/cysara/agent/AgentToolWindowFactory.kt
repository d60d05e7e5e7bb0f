package cysara.agent

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The "CYSARA Agent" tool window: one [AgentPanel], disposed with its content, and known to
 * [AgentAsk] so that "ask the agent" reaches it.
 */
class AgentToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // The panel needs its content (for the tab title), so the content holds a frame that the
        // panel's component goes into.
        val frame = JPanel(BorderLayout())
        // An empty display name; the panel sets the tab title on this content.
        val content = ContentFactory.getInstance().createContent(frame, "", false)
        val panel = AgentPanel(project, content)
        frame.add(panel.component, BorderLayout.CENTER)
        // Disposing the content disposes the panel with it.
        content.disposer = panel
        toolWindow.contentManager.addContent(content)
        // This is the panel "ask the agent" reaches; a second content for the project would take
        // its place.
        project.putUserData(AgentAsk.PANEL, panel)
    }
}
