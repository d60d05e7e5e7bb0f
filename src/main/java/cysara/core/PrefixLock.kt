/*
 * Holds an exclusive operating-system lock on a file in a prefix directory. `acquire` creates the
 * directory and lock file and returns a Closeable that owns both the channel and the lock, and
 * `close` gives them up.
 */
package cysara.core

import java.io.Closeable
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import cysara.CysaraBundle

/**
 * Exclusive lock on `quartus.lock` in the prefix directory, held until [close].
 */
class PrefixLock private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : Closeable {

    override fun close() {
        // Each step is wrapped separately, so a failed release still lets the channel close.
        runCatching { lock.release() }
        runCatching { channel.close() }
    }

    companion object {
        fun acquire(root: Path): PrefixLock {
            Files.createDirectories(root)
            val ch = FileChannel.open(root.resolve("quartus.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // A second tryLock() in the same JVM throws OverlappingFileLockException; treat that as busy.
            val lock = try {
                // Returns null, rather than waiting, while another process holds the lock.
                ch.tryLock()
            } catch (e: OverlappingFileLockException) {
                null
            }
            if (lock == null) {
                // Closes the channel on the busy path, since no PrefixLock will own it.
                ch.close()
                throw IOException(CysaraBundle.message("core.wine.busy"))
            }
            return PrefixLock(ch, lock)
        }
    }
}
