/*
 * Settings page for the agent: the agent registry, Node.js status, attaching the current file, the
 * IDE MCP server, extra directories and MCP server JSON. createComponent builds the form and
 * starts a background Node lookup, which then updates the Node label and the PATH links on the UI
 * thread. reset, isModified and apply keep the four editable fields in step with AgentSettings
 * state. apply parses the server JSON before writing anything. The PATH links call NodePath off
 * the UI thread and only act once a managed Node bin directory has been found.
 */
package cysara.agent

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Agent 的用户级设置：Agent 注册表 + Node.js 依赖 + 附带当前文件 + 内置 MCP server + 额外目录。
 */
class AgentConfigurable : Configurable {
    /**
     * Shows the "checking" text until the background lookup replaces it.
     */
    private val node = JBLabel(cysara.CysaraBundle.message("agent.settings.node.checking"))

    /** 托管 node 的 bin 目录；非 null 才显示「加入终端 PATH」这组按钮 */
    private var managedBin: java.nio.file.Path? = null
    private val pathState = JBLabel().apply { foreground = com.intellij.util.ui.UIUtil.getContextHelpForeground() }
    private val addPath = ActionLink(cysara.CysaraBundle.message("agent.settings.node.path.add")) { changePath(add = true) }
    private val removePath = ActionLink(cysara.CysaraBundle.message("agent.settings.node.path.remove")) { changePath(add = false) }
    /**
     * Hidden until the lookup finds a managed Node, and then shown only for that case.
     */
    private val pathButtons = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
        isVisible = false
        add(pathState); add(addPath); add(removePath)
    }
    private val attach = JBCheckBox(cysara.CysaraBundle.message("agent.settings.attach"))
    private val ideMcp = JBCheckBox(cysara.CysaraBundle.message("agent.settings.ide.mcp"))
    private val directories = JBTextArea(3, 50)
    private val servers = JBTextArea(10, 50).apply { font = JBUI.Fonts.create("Monospaced", font.size) }

    /**
     * Exactly one of the add and remove links is visible, matching the current PATH state.
     */
    private fun showPath(added: Boolean) {
        pathState.text = cysara.CysaraBundle.message(if (added) "agent.settings.node.path.on" else "agent.settings.node.path.off")
        addPath.isVisible = !added
        removePath.isVisible = added
    }

    /**
     * Does nothing before the lookup has set managedBin. Both links stay disabled while the pooled
     * thread works, so a second click cannot start another change. Afterwards they are re-enabled
     * and show either the failure message or the new state.
     */
    private fun changePath(add: Boolean) {
        val bin = managedBin ?: return
        addPath.isEnabled = false; removePath.isEnabled = false
        ApplicationManager.getApplication().executeOnPooledThread {
            // Any exception from the add or remove call is captured and shown on the UI thread.
            val err = runCatching { if (add) cysara.core.NodePath.add(bin) else cysara.core.NodePath.remove() }.exceptionOrNull()
            // ModalityState.any lets this update run while the modal settings dialog is open.
            ApplicationManager.getApplication().invokeLater({
                addPath.isEnabled = true; removePath.isEnabled = true
                if (err != null) pathState.text = cysara.CysaraBundle.message("agent.node.path.failed", err.message ?: err.toString())
                else showPath(add)
            }, com.intellij.openapi.application.ModalityState.any())
        }
    }

    /**
     * Read from AgentSettings on every access instead of being cached.
     */
    private val settings get() = AgentSettings.getInstance().state

    override fun getDisplayName(): String = cysara.CysaraBundle.message("agent.settings.name")

    override fun createComponent(): JComponent {
        fun hint(key: String) = JBLabel(cysara.CysaraBundle.message(key)).apply {
            foreground = UIUtil.getContextHelpForeground()
            setAllowAutoWrapping(true)
        }

        // IDE 不提供 MCP server 时整行灰掉
        ideMcp.isEnabled = IdeMcpProvider.getInstance() != null
        // 在后台线程查找 Node，查完再切回 EDT 更新界面
        com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread {
            // The lookup uses the configured tools and the agent's Node directories. A null result
            // means no Node was found.
            val info = cysara.core.NodeRuntime.find(cysara.settings.CysaraToolSettings.getInstance().tools, AcpAgent.nodeDirectories())
            val text = when {
                info == null -> cysara.CysaraBundle.message("agent.settings.node.none", cysara.core.NodeRuntime.LINE)
                info.managed -> cysara.CysaraBundle.message("agent.settings.node.managed", info.version, 24)
                else -> cysara.CysaraBundle.message("agent.settings.node.system", info.version, info.npx.parent)
            }
            // 只有托管 node 才提供「加入终端 PATH」
            val bin = info?.takeIf { it.managed }?.npx?.parent
            // The PATH check also runs on the pooled thread, before switching back to the UI
            // thread.
            val added = bin != null && cysara.core.NodePath.isAdded(bin)
            com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater({
                node.text = text
                pathButtons.isVisible = bin != null
                managedBin = bin
                showPath(added)
            }, com.intellij.openapi.application.ModalityState.any())
        }
        // A new AgentManager is created each time the form is built.
        return FormBuilder.createFormBuilder()
            .addLabeledComponent(cysara.CysaraBundle.message("agent.registry.title"), AgentManager().component, true)
            .addLabeledComponent(cysara.CysaraBundle.message("agent.settings.node"), node)
            .addComponent(pathButtons)
            .addComponent(attach)
            .addComponent(ideMcp)
            .addLabeledComponent(cysara.CysaraBundle.message("agent.settings.directories"), JBScrollPane(directories), true)
            .addComponent(hint("agent.settings.directories.hint"))
            .addLabeledComponent(cysara.CysaraBundle.message("agent.settings.mcp"), JBScrollPane(servers), true)
            .addComponent(hint("agent.settings.mcp.hint"))
            // 内容短、窗口大时不许各块平分拉伸
            .addComponentFillVertically(JPanel(), 0)
            .panel
    }

    /**
     * Null stored values compare as "" and "[]", the same defaults reset writes, so an untouched
     * page is not reported as changed.
     */
    override fun isModified(): Boolean =
        attach.isSelected != settings.attachCurrentFile ||
            ideMcp.isSelected != settings.ideMcpServer ||
            directories.text != (settings.additionalDirectories ?: "") ||
            servers.text != (settings.mcpServers ?: "[]")

    override fun apply() {
        try {
            // If parsing throws, a ConfigurationException is raised and none of the four settings
            // is written.
            AgentSettings.parseServers(servers.text)   // 先校验再落盘
        } catch (e: Exception) {
            throw com.intellij.openapi.options.ConfigurationException(cysara.CysaraBundle.message("agent.settings.mcp.invalid", e.message ?: ""))
        }
        settings.attachCurrentFile = attach.isSelected
        settings.ideMcpServer = ideMcp.isSelected
        settings.additionalDirectories = directories.text
        // Blank input is stored as an empty JSON array.
        settings.mcpServers = servers.text.ifBlank { "[]" }
    }

    /**
     * Null directories become an empty field, and null servers become "[]".
     */
    override fun reset() {
        attach.isSelected = settings.attachCurrentFile
        ideMcp.isSelected = settings.ideMcpServer
        directories.text = settings.additionalDirectories ?: ""
        servers.text = settings.mcpServers ?: "[]"
    }
}
