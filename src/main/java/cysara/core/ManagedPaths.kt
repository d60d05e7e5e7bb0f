package cysara.core

import java.nio.file.Path
import java.nio.file.Paths

/** Managed-tool locations. Windows/macOS use OS-managed directories. */
object ManagedPaths {
    /** The default managed-tools root. */
    val defaultRoot: Path get() = Host.localAppData.resolve("CYSARA")

    /** The log directory (platform log location, overridable). */
    val logs: Path get() = System.getProperty("cysara.logs.dir")?.let(Paths::get)
        ?: if (Host.isMac) Paths.get(System.getProperty("user.home"), "Library", "Logs", "CYSARA")
        else defaultRoot.resolve("logs")

    /** The managed root for settings; a blank setting yields the default root. */
    fun root(settings: ToolSettings): Path = if (settings.managedRoot.isBlank()) defaultRoot else Paths.get(settings.managedRoot)

    /** The Wine prefix under the root (custom prefix in settings when set). */
    fun prefix(settings: ToolSettings): Path =
        if (settings.winePrefix.isBlank()) root(settings).resolve("prefix") else Paths.get(settings.winePrefix)

    /** The openFPGALoader directory under the root. */
    fun openFpgaLoaderDirectory(settings: ToolSettings): Path = root(settings).resolve("openfpgaloader")

}
