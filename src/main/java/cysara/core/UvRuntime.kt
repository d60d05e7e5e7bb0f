/*
 * Finds or fetches one pinned release of the uv binary for the host platform. pkg turns a platform
 * key into a ToolPackage holding the archive URL, its SHA-256 and a license URL. find looks for
 * the binary under home/VERSION. install returns that binary if present, and otherwise runs
 * download inside InstallLog.run. download clears the version directory, fetches the archive to a
 * temp file, unpacks it there and then calls find again.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.walk

import cysara.CysaraBundle

@OptIn(ExperimentalPathApi::class)
object UvRuntime {
    /**
     * VERSION is both the release path segment and the subdirectory under home, so changing it
     * makes find miss older installs and forces a new download.
     */
    const val VERSION = "0.13.7"

    private const val RELEASES = "https://github.com/astral-sh/uv/releases/download"

    // Release archive name and its SHA-256 for each host platform.
    private val FILES = mapOf(
        "darwin-arm64" to ("uv-aarch64-apple-darwin.tar.gz" to "81b811b57e4624df7ed3aac148e0359100d9962f3d9dce00aec533dc2e086731"),
        "darwin-x64" to ("uv-x86_64-apple-darwin.tar.gz" to "20c47e4c1f630b8abaff8c291fa9b9aa300fef92c4fbff95adf198b55287cda7"),
        "linux-arm64" to ("uv-aarch64-unknown-linux-gnu.tar.gz" to "71279f8d3c67241e807b9d8db872d1bf541579fb9f08b7d1eb1682196d1e57dc"),
        "linux-x64" to ("uv-x86_64-unknown-linux-gnu.tar.gz" to "c5221ff41b7892bfc223543883600125f6a47fe845093e0f5bdff4f359196d83"),
        "windows-arm64" to ("uv-aarch64-pc-windows-msvc.zip" to "505d9e65e7692bac3ddf98c66754aa26c5050c409c184af30a881a0a72cc85e3"),
        "windows-x64" to ("uv-x86_64-pc-windows-msvc.zip" to "0cdc5b38fe5a8168ed6a25814f5ba43c21d313dd3187314fccb37b7cec46e021"),
    )

    /**
     * Returns null for any platform key absent from FILES; download turns that null into an
     * unsupported-platform error.
     */
    fun pkg(platform: String = ToolPackages.hostPlatform): ToolPackage? {
        val (file, sha) = FILES[platform] ?: return null
        return ToolPackage(VERSION, platform, "$RELEASES/$VERSION/$file", sha, "https://github.com/astral-sh/uv/blob/$VERSION/LICENSE-MIT")
    }

    fun defaultHome(): Path = ManagedPaths.defaultRoot.resolve("uv")

    fun find(home: Path = defaultHome()): Path? {
        // Null when the versioned directory is missing; otherwise the walk is recursive, so the
        // binary is found at any depth in the unpacked tree, and the first regular file named uv
        // or uv.exe wins.
        val root = home.resolve(VERSION).takeIf { it.isDirectory() } ?: return null
        val binary = if (Host.isWindows) "uv.exe" else "uv"
        return root.walk().firstOrNull { it.name == binary && it.isRegularFile() }
    }

    fun install(
        home: Path,
        output: (String) -> Unit,
        cancellation: Cancellation,
    ): Path = find(home) ?: InstallLog.run("uv", output) { download(home, it, cancellation) }

    private fun download(home: Path, output: (String) -> Unit, cancellation: Cancellation): Path {
        val pkg = pkg() ?: throw InvalidDataException(CysaraBundle.message("core.uv.unsupported", ToolPackages.hostPlatform))
        val target = home.resolve(VERSION)
        // Removes leftovers of an earlier unpack before installing into the same directory.
        if (target.exists()) target.deleteRecursively()
        Files.createDirectories(home)
        // The random UUID keeps parallel downloads from sharing a temp file, and the archive's own
        // file name is kept as the suffix.
        val archive = Paths.get(System.getProperty("java.io.tmpdir"), "cysara-uv-${UUID.randomUUID()}-${pkg.url.substringAfterLast('/')}")
        try {
            output(CysaraBundle.message("core.uv.downloading", VERSION))
            ToolPackages.download(pkg, archive, output, cancellation)
            ToolPackages.install(pkg, archive, target, output, cancellation)
        } finally {
            archive.deleteIfExists()
        }
        // Looks the binary up with the same search that later calls use, and reports a broken
        // install if unpacking produced none.
        val binary = find(home) ?: throw InvalidDataException(CysaraBundle.message("core.uv.broken"))
        if (!Host.isWindows) binary.toFile().setExecutable(true)
        return binary
    }
}
