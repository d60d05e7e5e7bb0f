package cysara.core

import com.intellij.util.io.Decompressor
import cysara.CysaraBundle
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * Managed tool packages: download or copy, verify, extract and install.
 */
object ManagedTools {
    /** The tools asset endpoint; all downloads must use HTTPS. */
    const val BASE = "https://downloads.example/cysara-coder/tools"

    /** Platform key naming this host's package, e.g. macos-arm64. */
    val platform: String get() =
        (if (Host.isMac) "macos" else if (Host.isWindows) "windows" else "linux") + "-" +
            (if (Host.isArm64) "arm64" else "x64")

    /** A managed-tool archive URL and its expected SHA-256. */
    data class Package(val url: String, val sha256: String)

    /** The JSON manifest stored in a managed root, as key->value pairs; empty when unreadable. */
    fun manifest(file: Path): Map<String, String> = try {
        (Json.parseToJsonElement(file.readText()) as JsonObject).mapValues { (it.value as? JsonPrimitive)?.content ?: "" }
    } catch (_: Throwable) {
        emptyMap()
    }

    /**
     * Download/copy, verify, extract, complete-check, and promote one managed archive. [complete] receives the
     * extracted tree root; an archive with a single top-level directory is unwrapped so the
     * content lands directly under [root].
     */
    fun install(root: Path, pkg: Package, complete: (Path) -> Boolean, output: (String) -> Unit, cancellation: Cancellation) {
        // toAbsolutePath gives a bare relative name a parent to create.
        val parent = root.toAbsolutePath().parent
        val parentDir = Files.createDirectories(parent)
        // The random token keeps temporary names from colliding with another install or leftovers.
        val token = UUID.randomUUID().toString().take(8)
        val archive = parentDir.resolve("${root.name}-$token${if (pkg.url.endsWith(".zip")) ".zip" else ".tar.gz"}")
        // Staging beside root keeps the final move on the same file system.
        val staging = parentDir.resolve("${root.name}.staging-$token")
        try {
            val source = if (pkg.url.contains("://")) null else Paths.get(pkg.url)
            // Only a string without "://" that names an existing file is copied; anything else
            // must parse as a URI.
            val localArchive = source?.takeIf { Files.isRegularFile(it) }

            if (localArchive != null) {
                Files.copy(localArchive, archive)
            } else {
                val remote = URI(pkg.url)
                if (remote.scheme != "https") throw InvalidDataException(CysaraBundle.message("core.packages.https.required"))
                // Progress is whole MiB, e.g. 5,500,000 bytes read reports 5.
                Downloads.fetch(remote, archive, cancellation) { read ->
                    output(CysaraBundle.message("core.packages.downloaded", "${read / 1048576}"))
                }
            }
            cancellation.check()
            // A local archive without a digest is trusted as is.
            if ((localArchive == null || pkg.sha256.isNotBlank()) && !sha256(archive).equals(pkg.sha256, ignoreCase = true)) {
                throw InvalidDataException(CysaraBundle.message("core.packages.sha.mismatch"))
            }
            output(CysaraBundle.message("core.packages.extracting"))
            Files.createDirectories(staging)
            if (archive.name.endsWith(".zip")) Decompressor.Zip(archive).withZipExtensions().extract(staging)
            else Decompressor.Tar(archive).extract(staging)
            cancellation.check()
            // Only a lone directory is unwrapped; a lone file or several entries keep staging as
            // the tree.
            val completeTree = staging.listDirectoryEntries().singleOrNull()?.takeIf { it.isDirectory() } ?: staging
            // Checked before root is touched, so a bad package leaves the current install in
            // place.
            if (!complete(completeTree)) throw InvalidDataException(CysaraBundle.message("core.tools.package.incomplete"))
            val old = parentDir.resolve("${root.name}.old-$token")
            // Files.move fails on an existing target, so the old root is moved aside first.
            if (root.exists()) Files.move(root, old)
            Files.move(completeTree, root)
            // The new root is already in place, so a failed delete of the old one is ignored.
            runCatching { old.deleteRecursively() }
        } catch (error: Throwable) {
            // Every failure, cancellation included, removes both temporaries and rethrows.
            Files.deleteIfExists(archive)
            if (staging.exists()) runCatching { staging.deleteRecursively() }
            throw error
        }
        Files.deleteIfExists(archive)
        if (staging.exists()) runCatching { staging.deleteRecursively() }
    }
}
