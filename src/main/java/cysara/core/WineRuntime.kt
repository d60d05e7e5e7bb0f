/*
 * Finds, installs, checks and runs a pinned Wine build and the prefix that tool commands use. The
 * wine binary comes from a user override when one is set, and otherwise from a versioned directory
 * under the managed root. Every command gets an environment that points at that binary and prefix.
 * install downloads a checksum-checked archive, extracts it into a staging sibling and moves it
 * into place, and initPrefix then builds the prefix with wineboot, guarded by a marker file. The
 * companion holds the pinned version, the package data and the Rosetta, version and disk-space
 * checks.
 */
package cysara.core

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.UUID
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import cysara.CysaraBundle

@OptIn(ExperimentalPathApi::class)
class WineRuntime(
    val settings: ToolSettings,
    private val runner: ProcessRunner = DefaultProcessRunner(),
) {
    val root: Path get() = ManagedPaths.root(settings)
    val prefix: Path get() = ManagedPaths.prefix(settings)
    /**
     * True when the winePrefix setting is blank, and only then may initPrefix delete a prefix left
     * by an interrupted attempt.
     */
    val managedPrefix: Boolean get() = settings.winePrefix.isBlank()

    /**
     * Resolves to root/wine/11.18, the folder that install moves a finished extraction into.
     */
    private val installDirectory: Path get() = root.resolve("wine").resolve(PINNED_VERSION)

    /**
     * An override that is empty or only whitespace becomes null, so the packaged build is used
     * instead.
     */
    private val configuredExecutable: String?
        get() = settings.overrides["wine"]?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A set override is the only candidate: if it is not an executable regular file, or cannot be
     * parsed as a path, the result is null with no fallback to the packaged binary.
     */
    fun executable(): Path? {
        configuredExecutable?.let { value ->
            return runCatching { Paths.get(value).takeIf { it.isRegularFile() && it.isExecutable() } }
                .getOrNull()
        }
        val packaged = installDirectory.resolve(RELATIVE_BINARY)
        return packaged.takeIf { it.isRegularFile() && it.isExecutable() }
    }

    /**
     * The error names the override when one is set and reports a missing install otherwise.
     */
    internal fun requireExecutable(): Path = executable()
        ?: throw FileNotFoundException(
            configuredExecutable?.let { CysaraBundle.message("tools.quartus.wine.invalid", it) }
                ?: CysaraBundle.message("core.wine.not.installed"),
        )

    /**
     * Puts the binary's folder ahead of the inherited PATH; with no executable found, PATH is
     * passed through unchanged. _JAVA_OPTIONS=-Xint makes any JVM started under Wine run in
     * interpreted mode.
     */
    fun environment(): Map<String, String> {
        val bin = executable()?.parent?.toString()
        val path = listOfNotNull(bin, System.getenv("PATH")).joinToString(File.pathSeparator)
        return mapOf(
            "WINEPREFIX" to prefix.toString(),
            "WINEARCH" to "win64",
            "WINEDEBUG" to "-all",
            "_JAVA_OPTIONS" to "-Xint",
            "PATH" to path,
        )
    }

    /**
     * Throws FileNotFoundException before anything runs if no usable binary is found.
     */
    fun command(arguments: List<String>, directory: Path): ToolCommand =
        ToolCommand(requireExecutable().toString(), arguments, directory, environment())

    /**
     * Runs wine --version from the home directory with a 60-second limit and takes the first
     * output line starting with "wine-". For example, "wine-11.18" passes, while "wine-11.17" or a
     * nonzero exit throws; an empty result is reported as not runnable.
     */
    fun verifyVersion(cancellation: Cancellation): String {
        val lines = mutableListOf<String>()
        val result = runner.run(
            command(listOf("--version"), Paths.get(System.getProperty("user.home"))),
            { lines += it }, cancellation, Duration.ofSeconds(60),
        )
        val version = lines.firstOrNull { it.startsWith("wine-") }?.trim().orEmpty()
        if (result.exitCode != 0 || !versionMatches(version)) {
            throw IOException(
                CysaraBundle.message(
                    "core.wine.version.mismatch",
                    PINNED_VERSION,
                    version.ifEmpty { CysaraBundle.message("core.process.cannot.run") },
                ),
            )
        }
        return version
    }

    /**
     * Looks for wineserver beside the wine binary and returns quietly when it is absent. Failures
     * are swallowed, and the call cannot be cancelled.
     */
    fun killServer() {
        val server = executable()?.resolveSibling("wineserver")
            ?.takeIf(Files::isRegularFile) ?: return
        runCatching {
            runner.run(
                ToolCommand(server.toString(), listOf("-k"), Paths.get(System.getProperty("user.home")), environment()),
                {}, Cancellation.NONE, Duration.ofSeconds(30),
            )
        }
    }

    fun install(output: (String) -> Unit, cancellation: Cancellation) {
        InstallLog.run("wine", output) { sink -> installLogged(sink, cancellation) }
    }

    /**
     * An override wins and nothing is downloaded, and an existing packaged binary is reused. Only
     * then are Rosetta and 2 GiB of free space required.
     */
    private fun installLogged(output: (String) -> Unit, cancellation: Cancellation) {
        val configured = configuredExecutable
        if (configured != null) {
            output(CysaraBundle.message("core.wine.using.configured", requireExecutable()))
            return
        }
        if (executable() != null) {
            output(CysaraBundle.message("core.wine.already.installed", PINNED_VERSION))
            return
        }
        if (!rosettaInstalled()) throw IOException(ROSETTA_MESSAGE)
        requireFreeSpace(root, WINE_REQUIRED_BYTES)
        val wineRoot = root.resolve("wine")
        wineRoot.createDirectories()
        // The random name keeps separate install attempts from sharing one temporary archive.
        val temporaryArchive = Paths.get(System.getProperty("java.io.tmpdir"), "cysara-wine-${UUID.randomUUID()}.tar.xz")
        // Extract into a sibling directory first so a failed install never leaves a half-populated version folder.
        val staging = installDirectory.resolveSibling("$PINNED_VERSION.staging-${UUID.randomUUID().toString().replace("-", "")}")
        try {
            output(CysaraBundle.message("core.wine.downloading", PINNED_VERSION))
            ToolPackages.download(WINE_PACKAGE, temporaryArchive, output, cancellation)
            // The archive hash is compared case-insensitively with the pinned SHA-256 before
            // anything is extracted.
            val actual = temporaryArchive.sha256()
            if (!actual.equals(WINE_PACKAGE.sha256, ignoreCase = true)) {
                throw InvalidDataException(CysaraBundle.message("core.wine.sha.mismatch"))
            }
            staging.createDirectories()
            output(CysaraBundle.message("core.wine.extracting"))
            // Uses system tar with -xJ to unpack the xz archive straight into the staging folder.
            val result = runner.run(
                ToolCommand("/usr/bin/tar", listOf("-xJf", temporaryArchive.toString(), "-C", staging.toString()), staging),
                output, cancellation,
            )
            if (result.exitCode != 0) throw IOException(CysaraBundle.message("core.wine.extract.failed", result.exitCode.toString()))
            // Checked after extraction so that a cancellation at this point never reaches the
            // move.
            cancellation.check()
            val executable = staging.resolve(RELATIVE_BINARY)
            if (!executable.isRegularFile()) throw IOException(CysaraBundle.message("core.wine.package.unexpected"))
            // Files.move without options throws if installDirectory already exists, so an existing
            // version folder is never overwritten.
            Files.move(staging, installDirectory)
        } finally {
            temporaryArchive.deleteIfExists()
            if (staging.exists()) staging.deleteRecursively()
        }
        output(CysaraBundle.message("core.wine.installed", installDirectory))
    }

    fun initPrefix(output: (String) -> Unit, cancellation: Cancellation) {
        // Present while a prefix is being created; a leftover marker means an earlier attempt was interrupted.
        val marker = root.resolve("prefix.partial")
        // Only the managed prefix is wiped, while a user-configured prefix is left as it is even
        // when the marker is present.
        if (managedPrefix && marker.exists()) {
            output(CysaraBundle.message("core.wine.prefix.cleanup"))
            prefix.deleteRecursively()
            marker.deleteIfExists()
        }
        // A present system.reg is taken as the sign of a completed prefix.
        if (prefix.exists() && prefix.resolve("system.reg").isRegularFile()) {
            output(CysaraBundle.message("core.wine.prefix.exists", prefix))
            return
        }
        // A non-empty folder without system.reg is refused rather than written into.
        if (prefix.exists() && prefix.listDirectoryEntries().isNotEmpty()) {
            throw IOException(CysaraBundle.message("core.wine.prefix.foreign", prefix))
        }
        root.createDirectories()
        // The marker is written before wineboot and removed only after full success, so any
        // exception in between leaves it for the next run.
        marker.writeText("")
        output(CysaraBundle.message("core.wine.prefix.creating", prefix))
        val result = runner.run(command(listOf("wineboot", "-u"), root), output, cancellation, Duration.ofMinutes(10))
        // Stops wineserver before checking the result, on both the success path and the failure
        // path.
        killServer()
        if (result.exitCode != 0 || !prefix.resolve("system.reg").isRegularFile()) {
            throw IOException(CysaraBundle.message("core.wine.prefix.failed", result.exitCode.toString()))
        }
        // Map drive D: to the user's home directory; failures here are not fatal.
        runCatching {
            val dosdevices = prefix.resolve("dosdevices")
            val link = dosdevices.resolve("d:")
            // NOFOLLOW_LINKS makes an existing link count even if its target is gone, which avoids
            // createSymbolicLink failing on an existing entry.
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, Paths.get(System.getProperty("user.home")))
            }
        }
        marker.deleteIfExists()
    }

    companion object {
        const val PINNED_VERSION = "11.18"
        const val RELATIVE_BINARY = "Wine Devel.app/Contents/Resources/wine/bin/wine"
        /**
         * 2 GiB, that is 2^31 bytes.
         */
        const val WINE_REQUIRED_BYTES = 2_147_483_648L
        val ROSETTA_MESSAGE: String get() = CysaraBundle.message("core.wine.rosetta.missing")
        val WINE_PACKAGE = ToolPackage(
            PINNED_VERSION, "darwin-x64",
            "https://github.com/Gcenx/macOS_Wine_builds/releases/download/$PINNED_VERSION/wine-devel-$PINNED_VERSION-osx64.tar.xz",
            "aa0ea4c82e636ae7bca2076387cb0a5affa26509ad13f119ecd0d62bd7ba6f82",
            "https://gitlab.winehq.org/wine/wine/-/raw/master/COPYING.LIB",
        )

        /**
         * Requires an exact match after trimming, so "wine-11.18-rc" fails.
         */
        fun versionMatches(reported: String): Boolean = reported.trim() == "wine-$PINNED_VERSION"
        fun rosettaInstalled(): Boolean = Paths.get("/Library/Apple/usr/libexec/oah/libRosettaRuntime").exists()

        /**
         * Walks up to the nearest existing ancestor, because root may not exist yet, and skips the
         * check if no ancestor exists. The message uses whole GiB with integer division:
         * 2147483648 shows as 2, and 1.5 GiB available shows as 1.
         */
        fun requireFreeSpace(directory: Path, bytes: Long) {
            var candidate: Path? = directory.toAbsolutePath()
            while (candidate != null && !candidate.exists()) candidate = candidate.parent
            val target = candidate ?: return
            val available = Files.getFileStore(target).usableSpace
            if (available < bytes) {
                throw IOException(
                    CysaraBundle.message(
                        "core.wine.disk.space",
                        (bytes / 1_073_741_824).toString(),
                        (available / 1_073_741_824).toString(),
                    ),
                )
            }
        }
    }
}
