/*
 * Adapts QuartusHost to a Wine prefix. Settings and root come from the WineRuntime, launches go
 * through wine.command, and paths are converted to Windows form.
 */
package cysara.core

import java.nio.file.Path

/** Runs Quartus inside a Wine prefix. */
class WineQuartusHost(
    val wine: WineRuntime,
) : QuartusHost {
    override val settings: ToolSettings get() = wine.settings

    override val root: Path get() = wine.root

    /**
     * A fixed location under the prefix's drive_c, separate from root.
     */
    override val managedBinDirectory: Path
        get() = wine.prefix.resolve("drive_c/altera_lite/25.1std/quartus/bin64")

    /**
     * The executable becomes the first element of the argument list given to Wine.
     */
    override fun command(
        executable: Path,
        arguments: List<String>,
        directory: Path,
    ): ToolCommand = wine.command(listOf(executable.toString()) + arguments, directory)

    override fun path(path: Path): String = QuartusInstall.toWindowsPath(path)

    override fun alias(projectRoot: Path): Path = QuartusInstall.asciiAlias(projectRoot, root)

    /**
     * Cleanup stops the prefix's Wine server.
     */
    override fun cleanup() {
        wine.killServer()
    }

    override fun requireReady() {
        wine.requireExecutable()
    }
}
