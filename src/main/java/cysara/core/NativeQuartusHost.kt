/*
 * Runs Quartus commands directly on a Windows host and passes paths through as absolute,
 * normalized strings. A project root containing characters outside a fixed set is reached through
 * a directory junction under the managed root's work directory. That junction is created with
 * mklink via cmd.exe and reused when it already resolves to the project's real path. requireReady
 * and cleanup do nothing.
 */
package cysara.core

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

class NativeQuartusHost(
    override val settings: ToolSettings,
    private val runner: ProcessRunner = DefaultProcessRunner()
) : QuartusHost {
    override val root: Path get() = ManagedPaths.root(settings)
    override val managedBinDirectory: Path get() = Paths.get(QuartusInstall.WINDOWS_INSTALL_DIRECTORY, "quartus", "bin64")

    override fun command(executable: Path, arguments: List<String>, directory: Path): ToolCommand =
        ToolCommand(executable.toString(), arguments, directory)

    override fun path(path: Path): String = path.toAbsolutePath().normalize().toString()

    // Project paths with characters outside the safe set are reached through a directory junction under work/.
    override fun alias(projectRoot: Path): Path {
        if (!needsAlias(projectRoot)) return projectRoot
        val workDirectory = Files.createDirectories(root.resolve("work"))
        val alias = workDirectory.resolve(QuartusHost.aliasName(projectRoot))
        // NOFOLLOW_LINKS finds the junction even when its target is gone; if either path fails to
        // resolve, the junction counts as stale and is deleted.
        if (Files.exists(alias, LinkOption.NOFOLLOW_LINKS)) {
            val current = runCatching { alias.toRealPath() == projectRoot.toRealPath() }.getOrDefault(false)
            if (current) return alias
            Files.delete(alias)
        }
        val result = runner.run(
            ToolCommand("cmd.exe", listOf("/c", "mklink", "/J", alias.toString(), projectRoot.toString()), root),
            {},
            Cancellation.NONE
        )
        // An IOException naming the project root is raised on either a nonzero exit code or a link
        // that still doesn't exist afterwards.
        if (result.exitCode != 0 || !Files.exists(alias)) {
            throw IOException(cysara.CysaraBundle.message("core.quartus.alias.failed", projectRoot))
        }
        return alias
    }

    override fun requireReady() = Unit
    override fun cleanup() = Unit
    companion object {
        /**
         * Allows letters, digits, dot, underscore, colon, backslash, slash and hyphen, so
         * C:\proj\top needs no alias but a path with a space does.
         */
        private val safe = Regex("[A-Za-z0-9._:\\\\/-]+")
        fun needsAlias(root: Path): Boolean = !root.toString().matches(safe)
    }
}
