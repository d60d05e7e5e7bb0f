package cysara.agent.terminal

import com.intellij.openapi.project.Project
import java.nio.file.Path
import cysara.agent.AcpAgent
import cysara.core.NodeRuntime
import cysara.settings.CysaraToolSettings
import org.jetbrains.plugins.terminal.startup.MutableShellExecOptions
import org.jetbrains.plugins.terminal.startup.ShellExecOptionsCustomizer

/**
 * Puts the CysaRa-managed Node runtime on PATH for terminal sessions, so the console
 * `npx` fallback works even when the user has no Node of their own.
 *
 * Per session, just before the shell starts: resolve the runtime and, if it is a managed
 * install, prepend its directory. Nothing to do for a Node the user already has — editing
 * their PATH would shadow or crowd their own.
 */
class NodeTerminalCustomizer : ShellExecOptionsCustomizer {
    override fun customizeExecOptions(project: Project, shellExecOptions: MutableShellExecOptions) {
        // A failure to resolve the runtime must not stop the terminal from opening, so any
        // exception means no PATH change.
        val install = runCatching {
            NodeRuntime.find(CysaraToolSettings.getInstance().tools, AcpAgent.nodeDirectories())
        }.getOrNull() ?: return
        // Only a managed install is worth surfacing: anything else is already where PATH
        // would have found it.
        if (install.managed) {
            // The directory holding npx is the one prepended, so node and npx from that install
            // are found first in this session.
            shellExecOptions.prependEntryToPATH(install.npx.parent)
        }
    }
}
