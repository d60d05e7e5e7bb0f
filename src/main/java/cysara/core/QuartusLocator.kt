/*
 * Finds a usable Quartus bin directory. A configured path decides alone; otherwise candidates from
 * the environment, vendor install folders and PATH are checked in order, and the first one holding
 * the needed tools and device data wins.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

object QuartusLocator {
    /**
     * Both executables must exist, plus common/devinfo/cycloneive beside bin.
     */
    fun valid(bin: Path): Boolean = listOf("quartus_sh", "quartus_cpf").all { Files.isRegularFile(bin.resolve("$it.exe")) } && Files.isDirectory(bin.resolve("../common/devinfo/cycloneive").normalize())

    /**
     * Order is priority: QUARTUS_ROOTDIR, then drive installs newest first, then PATH, each trying
     * bin64 before bin; distinct keeps first positions.
     */
    fun candidates(env: Map<String, String> = System.getenv(), path: List<String> = Host.path, drives: List<Path> = listOf(Paths.get("C:\\"))): List<Path> {
        val result = mutableListOf<Path>()
        env["QUARTUS_ROOTDIR"]?.takeIf { it.isNotBlank() }?.let { root ->
            result.add(Paths.get(root, "bin64")); result.add(Paths.get(root, "bin"))
        }
        drives.flatMap { d -> listOf("intelFPGA_lite", "intelFPGA", "altera_lite", "altera").flatMap { v -> d.resolve(v).takeIf(Files::isDirectory)?.listDirectoryEntries()?.filter(Files::isDirectory).orEmpty() } }
            .sortedWith(compareByDescending(versionOrder) { it.name })
            .forEach { result.add(it.resolve("quartus/bin64")); result.add(it.resolve("quartus/bin")) }
        path.filter(String::isNotBlank).map(Paths::get).filter { Files.isRegularFile(it.resolve("quartus_sh.exe")) }.forEach(result::add)
        return result.distinct()
    }

    data class Installation(val bin: Path, val version: String)

    fun find(settings: ToolSettings, search: () -> List<Path> = { candidates() }): Path? {
        val configured = settings.quartusBinDirectory.trim()
        // A configured directory is final: if it is not valid, the result is null and no search
        // runs.
        if (configured.isNotEmpty()) return Paths.get(configured).takeIf(::valid)
        return search().firstOrNull(::valid)
    }

    /**
     * Needs at least one dotted part: "Version 21.1.0 Build" gives "21.1.0", while a bare "Version
     * 21" gives nothing.
     */
    fun parseVersion(lines: List<String>): String? = lines.firstNotNullOfOrNull { Regex("Version\\s+(\\d+(?:\\.\\d+)+)").find(it)?.groupValues?.get(1) }

    // Compares the numeric parts in order; a missing part counts as -1.
    internal val versionOrder: Comparator<String> = Comparator { a, b ->
        val an = Regex("\\d+").findAll(a).map { it.value.toInt() }.toList()
        // Example: "20.1" against "20.1.1" compares -1 with 1 at the third part, so "20.1.1" is
        // higher; equal numbers fall back to text order.
        val bn = Regex("\\d+").findAll(b).map { it.value.toInt() }.toList()
        (0 until maxOf(an.size, bn.size)).map { i -> (an.getOrElse(i) { -1 }).compareTo(bn.getOrElse(i) { -1 }) }.firstOrNull { it != 0 } ?: a.compareTo(b)
    }
}
