package cysara.agent

import java.nio.file.Path
import cysara.core.Cancellation
import cysara.core.NodeRuntime
import cysara.settings.CysaraToolSettings

/** Installs agents into the managed directory, with the tool settings and Node.js the IDE uses. */
object AgentInstaller {
    /** Whether the pinned version of [kind] is on disk. */
    fun installed(kind: AgentKind): Boolean =
        AcpAdapters.installed(CysaraToolSettings.getInstance().tools, kind) != null

    /**
     * Installs [kind] (an npm package needs Node.js: the one found, else a managed download) and
     * returns its entry file.
     */
    fun install(kind: AgentKind, output: (String) -> Unit, cancellation: Cancellation): Path {
        val tools = CysaraToolSettings.getInstance().tools
        // Only an npm package needs npx; other distributions get null. A Node.js already found is
        // used before a managed download, which can be cancelled.
        val npx = if (kind.distribution is AgentDistribution.Npx) {
            (NodeRuntime.find(tools, AcpAgent.nodeDirectories()) ?: NodeRuntime.install(tools, output, cancellation)).npx
        } else null
        // The installer decides the entry file; for npm it runs through the npx chosen here.
        return AcpAdapters.install(tools, kind, npx, output, cancellation)
    }

    /** True when version [candidate] is newer than [current]. */
    fun newer(candidate: String, current: String): Boolean = NodeRuntime.compareVersions(candidate, current) > 0
}
