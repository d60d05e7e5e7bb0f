/*
 * Builds a dialog with a single Close button and three tabs: an environment summary, plus the
 * LICENSE and notices files read from the classpath under /cysara/. Each tab is a read-only,
 * word-wrapping text area inside a scroll pane. summary() sits on the companion, so it can be
 * called without opening the dialog.
 */
package cysara.settings

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.util.ui.JBUI

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextArea

import cysara.CysaraBundle

/**
 * About / License / Third-Party Notices dialog.
 *
 * Shows environment info, the bundled LICENSE and THIRD-PARTY-NOTICES.md in tabs.
 */
class LicenseDialog(project: Project?) : DialogWrapper(project) {

    init {
        title = CysaraBundle.message("about.title")
        setOKButtonText(CysaraBundle.message("about.close"))
        // init() must run after the title and button text are set, because it builds the dialog
        // from createCenterPanel and createActions.
        init()
    }

    /**
     * Only okAction is returned, so there is no Cancel button; the one button shows the Close text
     * set in init.
     */
    override fun createActions(): Array<Action> = arrayOf(okAction)

    override fun createCenterPanel(): JComponent {
        val tabs = JBTabbedPane()
        tabs.addTab(CysaraBundle.message("about.tab.about"), textPanel(summary()))
        tabs.addTab(CysaraBundle.message("about.tab.license"), textPanel(resource("LICENSE")))
        tabs.addTab(CysaraBundle.message("about.tab.notices"), textPanel(resource("THIRD-PARTY-NOTICES.md")))
        return tabs
    }

    // Falls back to the resource name when the file is not bundled.
    private fun resource(name: String): String =
        LicenseDialog::class.java.getResource("/cysara/$name")?.readBytes()?.toString(Charsets.UTF_8) ?: name

    /**
     * The 640x460 preferred size is scaled by JBUI, and the 12-pixel empty border pads the text
     * inside the scroll pane.
     */
    private fun textPanel(body: String): JBScrollPane {
        val area = JTextArea(body).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            border = JBUI.Borders.empty(12)
        }
        return JBScrollPane(area).apply { preferredSize = JBUI.size(640, 460) }
    }

    companion object {
        /**
         * If the plugin is not found, the version shows as "dev". Each system property is read at
         * call time, and a missing one prints as null in the string.
         */
        fun summary(): String {
            val plugin = PluginManagerCore.getPlugin(PluginId.getId("org.cysara.coder.verilog-plugin"))
            val app = ApplicationInfo.getInstance()
            return buildString {
                appendLine("CYSARA Coder ${plugin?.version ?: "dev"}")
                appendLine("${app.fullApplicationName} (${app.build.asString()})")
                appendLine("Runtime: ${System.getProperty("java.runtime.name")} ${System.getProperty("java.runtime.version")} (${System.getProperty("java.vm.vendor")})")
                appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})")
                appendLine()
                append(CysaraBundle.message("about.platform.notice"))
            }
        }
    }
}
