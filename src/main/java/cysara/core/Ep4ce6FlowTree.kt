package cysara.core

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.PathWalkOption
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.walk
import kotlin.io.path.writeText

import cysara.CysaraBundle
import cysara.ep4ce6.Ep4ce6Prepare
import cysara.ep4ce6.Qdz

/**
 * Makes the EP4CE6 flow tree usable from one user-wide cache directory.
 *
 * Prepared files are written to a new directory and made visible with an atomic rename.
 */
object Ep4ce6FlowTree {
    private const val FORMAT = "2"
    private const val READY = ".ready"

    /** File name of the chip database inside a prepared tree. */
    const val CHIPDB = "chipdb-ep4ce6.bin"

    /**
     * The cysara.ep4ce6.cache system property overrides the default per-user location.
     */
    val cacheRoot: Path
        get() = System.getProperty("cysara.ep4ce6.cache")
            ?.let(Paths::get)
            ?: Host.localAppData.resolve("Cysara").resolve("ep4ce6-flow")

    /**
     * The returned path contains a private copy of [bundled] plus the exporter files generated
     * from [qdz]. The cache key includes both inputs and [FORMAT].
     */
    @Synchronized
    fun prepare(bundled: Path, qdz: Path, output: (String) -> Unit, cancellation: Cancellation,
                root: Path = cacheRoot): Path {
        val target = root.resolve(key(bundled, qdz))
        // This fast path skips the file lock; the marker is written only inside a tree that is
        // already complete.
        if (Files.exists(target.resolve(READY))) return target

        Qdz.problem(qdz)?.let { throw IOException(CysaraBundle.message("core.open.qdz.bad", qdz, it)) }
        Files.createDirectories(root)
        FileChannel.open(root.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lock ->
            lock.lock().use {
                // Another process may have finished the same tree while this one waited for the
                // lock, so the marker is checked again before any work is done.
                if (Files.exists(target.resolve(READY))) return target
                output(CysaraBundle.message("core.open.qdz.preparing", qdz.fileName))
                return make(bundled, qdz, target, root, cancellation)
            }
        }
    }

    private fun make(bundled: Path, qdz: Path, target: Path, root: Path, cancellation: Cancellation): Path {
        val work = createTempDirectory(root, "prepare-")
        try {
            copyTree(bundled, work)
            cancellation.check()
            Qdz(qdz).use { Ep4ce6Prepare.prepare(work, it) { cancellation.check() } }
            if (!Files.isRegularFile(work.resolve("db/ep4ce6/asmdb.json")) ||
                !Files.isRegularFile(work.resolve(CHIPDB)))
                throw IOException(CysaraBundle.message("core.open.qdz.export.failed", "-"))
            // The marker records the package path the tree was prepared from.
            work.resolve(READY).writeText(qdz.toString())
            // An unmarked target is left over from an interrupted run, so it is removed before the
            // move.
            if (Files.exists(target)) deleteTree(target)
            // The tree is built completely in a sibling temp directory under the same root, so the
            // atomic rename shows other readers either no tree or a complete one.
            Files.move(work, target, StandardCopyOption.ATOMIC_MOVE)
            return target
        } catch (t: Throwable) {
            // Any failure, including cancellation, removes the partial work directory before the
            // error is rethrown.
            deleteTree(work)
            throw t
        }
    }

    /**
     * Short hex hash of the format, the qdz path, size and modification time, the bundled tree
     * path and the modification time of its cells_bb.v.
     */
    fun key(bundled: Path, qdz: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        val flow = bundled.resolve("nextpnr/ep4ce6/cells_bb.v")
        sequenceOf(
            FORMAT,
            qdz.toAbsolutePath().normalize().toString(),
            Files.size(qdz).toString(),
            Files.getLastModifiedTime(qdz).toMillis().toString(),
            bundled.toAbsolutePath().normalize().toString(),
            if (Files.exists(flow)) Files.getLastModifiedTime(flow).toMillis().toString() else ""
        ).forEach { md.update((it + "\n").toByteArray()) }
        // Only the first 8 digest bytes are used, giving a 16-character hex name; for example,
        // bytes 0x0a 0xff become "0aff".
        return md.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    private fun copyTree(from: Path, to: Path) {
        from.walk(PathWalkOption.INCLUDE_DIRECTORIES).forEach { src ->
            if (src.toString().contains("__pycache__")) return@forEach
            // Resolving the relative path as a string lets the source and cache trees sit on
            // different file systems.
            val dst = to.resolve(from.relativize(src).toString())
            if (Files.isDirectory(src)) Files.createDirectories(dst)
            else Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    @OptIn(ExperimentalPathApi::class)
    private fun deleteTree(p: Path) {
        try {
            // Cleanup errors are ignored so they never hide the original exception.
            if (Files.exists(p)) p.deleteRecursively()
        } catch (e: IOException) {
        }
    }
}
