package cysara.fpga

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * The "CYSARA FPGA" tool window: builds an [FpgaPanel] as its content and starts a first scan,
 * since the panel's probe list opens on the "scanning" text.
 */
class FpgaToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * The panel's probe list opens on the "scanning" text, so the first scan is started here,
     * after the content is added to the tool window.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val panel = FpgaPanel(project)
        val content = ContentFactory.getInstance()
            .createContent(panel.component, "", false)
        toolWindow.contentManager.addContent(content)
        panel.scan()
    }
}
