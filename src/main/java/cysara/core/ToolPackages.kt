package cysara.core

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import com.intellij.util.io.Decompressor
import cysara.CysaraBundle

/** Download, verification and unpacking of [ToolPackage] archives. */
object ToolPackages {
    /** This host's package key: `darwin|linux|windows` and `-arm64|-x64`. */
    val hostPlatform: String
        get() = (if (Host.isWindows) "windows" else if (Host.isMac) "darwin" else "linux") + if (Host.isArm64) "-arm64" else "-x64"

    /** Downloads [pkg] to [target], whatever platform it is for; progress goes to [output] in whole MiB. */
    fun download(pkg: ToolPackage, target: Path, output: (String) -> Unit, cancellation: Cancellation) {
        // Integer division by 1048576 (1024 × 1024) reports whole MiB, so 1,572,864 bytes read
        // shows as "1".
        Downloads.fetch(URI(pkg.url), target, cancellation) { read ->
            output(CysaraBundle.message("core.packages.downloaded", "${read / 1048576}"))
        }
    }

    /**
     * Checks [archive] against the package's SHA-256 and unpacks it (zip, or tar.gz) under [target],
     * keeping the archive's top folder. Returns that folder when the archive holds exactly one,
     * else [target].
     */
    @OptIn(ExperimentalPathApi::class)
    fun install(pkg: ToolPackage, archive: Path, target: Path, output: (String) -> Unit, cancellation: Cancellation): Path {
        // The hash is checked before anything is written to disk, and case is ignored so upper-
        // and lower-case hex both match.
        if (!sha256(archive).equals(pkg.sha256, ignoreCase = true)) {
            throw InvalidDataException(CysaraBundle.message("core.packages.sha.mismatch"))
        }
        cancellation.check()
        output(CysaraBundle.message("core.packages.extracting"))
        val parent = Files.createDirectories(target.toAbsolutePath().parent)
        // Unpacked beside the target first, so a failed unpack leaves no half-filled target.
        val staging = parent.resolve("${target.name}.staging-${UUID.randomUUID().toString().take(8)}")
        try {
            Files.createDirectories(staging)
            // Either the file name or the URL ending in .zip counts as a zip; anything else is
            // treated as a tar archive.
            val zip = archive.name.endsWith(".zip", true) || pkg.url.endsWith(".zip", true)
            if (zip) Decompressor.Zip(archive).withZipExtensions().extract(staging) else Decompressor.Tar(archive).extract(staging)
            cancellation.check()
            // The old target is removed only after a complete unpack, so a failed or cancelled
            // unpack keeps it.
            if (target.exists()) target.deleteRecursively()
            Files.move(staging, target)
        } finally {
            // Staging still exists only when the move did not happen. runCatching keeps a cleanup
            // failure from hiding the original exception.
            if (staging.exists()) runCatching { staging.deleteRecursively() }
        }
        // Lists the moved target, not staging.
        return target.listDirectoryEntries().singleOrNull()?.takeIf { it.isDirectory() } ?: target
    }
}
