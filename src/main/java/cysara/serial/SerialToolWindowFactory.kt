/*
 * Builds the serial tool window: it sets the stripe title and wraps a new SerialMonitor panel in a
 * content tab.
 */
package cysara.serial

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import cysara.CysaraBundle

/**
 * 串口工具窗口：创建 [SerialMonitor] 并作为内容挂上，随内容一起释放。
 */
class SerialToolWindowFactory : ToolWindowFactory, DumbAware {
    override fun init(toolWindow: ToolWindow) {
        toolWindow.stripeTitle = CysaraBundle.message("serial.window.title")
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val monitor = SerialMonitor()
        val content = ContentFactory.getInstance()
            .createContent(monitor.panel, "", false)
        // Making the monitor a child of the content disposes it along with the content, which
        // closes any open connection.
        Disposer.register(content, monitor)
        toolWindow.contentManager.addContent(content)
    }
}
