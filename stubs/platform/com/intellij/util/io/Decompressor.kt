// Stand-in for the IntelliJ Platform: zip and tar (gzip, bzip2, xz) extraction, handed on to commons-compress.
package com.intellij.util.io

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory

abstract class Decompressor(protected val archive: Path) {
    protected abstract fun open(input: InputStream): ArchiveInputStream<out ArchiveEntry>
    protected abstract fun mode(entry: ArchiveEntry): Int

    fun extract(target: Path) {
        Files.createDirectories(target)
        Files.newInputStream(archive).buffered().use { raw ->
            open(raw).use { stream ->
                while (true) {
                    val entry = stream.nextEntry ?: break
                    val out = target.resolve(entry.name).normalize()
                    require(out.startsWith(target.normalize())) { "Entry outside the target: ${entry.name}" }
                    when {
                        entry.isDirectory -> Files.createDirectories(out)
                        entry is TarArchiveEntry && entry.isSymbolicLink -> {
                            Files.createDirectories(out.parent)
                            Files.deleteIfExists(out)
                            Files.createSymbolicLink(out, Path.of(entry.linkName))
                        }
                        else -> {
                            Files.createDirectories(out.parent)
                            Files.copy(stream, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
                            // Any execute bit in the entry's mode (the mask is octal 111) adds
                            // execute for owner, group and others to whatever permissions the new
                            // file already has. Other mode bits are not applied, and a failure, as
                            // on a file system without POSIX permissions, is dropped. The
                            // platform's Decompressor sets the file's permissions from the entry's
                            // whole mode instead.
                            if (mode(entry) and 0b001_001_001 != 0) {
                                runCatching { Files.setPosixFilePermissions(out, Files.getPosixFilePermissions(out) + PosixFilePermission.OWNER_EXECUTE + PosixFilePermission.GROUP_EXECUTE + PosixFilePermission.OTHERS_EXECUTE) }
                            }
                        }
                    }
                }
            }
        }
    }

    class Zip(archive: Path) : Decompressor(archive) {
        private var extensions = false
        fun withZipExtensions(): Zip = apply { extensions = true }
        override fun open(input: InputStream) = ZipArchiveInputStream(input)
        override fun mode(entry: ArchiveEntry): Int = if (extensions) (entry as ZipArchiveEntry).unixMode else 0
    }

    class Tar(archive: Path) : Decompressor(archive) {
        // gzip, bzip2 or xz as the stream's first bytes say; a plain tar as it is.
        override fun open(input: InputStream) = TarArchiveInputStream(
            try { CompressorStreamFactory().createCompressorInputStream(input) } catch (_: CompressorException) { input },
        )
        override fun mode(entry: ArchiveEntry): Int = (entry as TarArchiveEntry).mode
    }
}
