/*
 * Reads the OS name and architecture once, on first use of the object, and derives the per-user
 * data directory, executable suffixes and PATH entries from them and the environment.
 */
package cysara.core

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/** Host operating system and environment queries. */
object Host {
    private val os = System.getProperty("os.name").lowercase()
    val isWindows = os.startsWith("windows")
    val isMac = os.startsWith("mac")
    /** True on aarch64/arm64 hosts. */
    val isArm64 = System.getProperty("os.arch").let { it == "aarch64" || it == "arm64" }

    /**
     * Falls back to a path under user.home when LOCALAPPDATA or XDG_DATA_HOME is unset.
     */
    val localAppData: Path get() = if (isWindows)
        Paths.get(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"))
    else if (isMac) Paths.get(System.getProperty("user.home"), "Library", "Application Support")
    else Paths.get(System.getenv("XDG_DATA_HOME") ?: (System.getProperty("user.home") + "/.local/share"))

    /** Suffixes to try after a bare executable name. */
    val executableSuffixes: List<String> get() =
        if (isWindows) listOf(".exe", "") else listOf("")

    /**
     * An unset PATH yields a list holding one empty string, not an empty list.
     */
    val path: List<String> get() =
        (System.getenv("PATH") ?: "").split(File.pathSeparator)
}
