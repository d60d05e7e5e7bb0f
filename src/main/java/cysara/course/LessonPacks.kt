/*
 * Stores downloaded lesson packs in a cache, checks them, and decrypts them again when they are
 * opened. `install` checks the expected SHA-256 and the size of the download and parses the bytes.
 * It then encrypts them with AES-GCM and moves them atomically to a path whose three parts are
 * HMAC digests of the slugs. `open` reverses this and deletes any file that fails. Both record
 * `hasProject` in the shared `projects` map, and the companion also picks a free directory for a
 * lesson's project.
 */
package cysara.course

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.text.Regex
import cysara.CysaraBundle
import cysara.core.Cancellation
import cysara.core.Downloads
import cysara.core.InstallLog
import cysara.core.InvalidDataException
import cysara.core.sha256

/**
 * Кэш зашифрованных пакетов уроков (имена каталогов и файлов — HMAC от slug) и
 * расшифровка/проверка перед применением.
 */
class LessonPacks(private val cache: Path, private val key: ByteArray) {
    /**
     * The pack name includes the lesson's sha256, so a new hash gives a new file name, and
     * `pruneOthers` then removes the old one.
     */
    fun file(course: Course, lesson: Lesson): Path =
        cache.resolve(name(COURSE, course.slug))
            .resolve(name("lesson", course.slug, lesson.slug))
            .resolve(name("pack", course.slug, lesson.slug, lesson.sha256.lowercase()))
    fun isCached(course: Course, lesson: Lesson): Boolean = file(course, lesson).isRegularFile()
    /** Есть ли проект в скачанном пакете; null, если это ещё неизвестно. */
    fun hasProject(course: Course, lesson: Lesson): Boolean? = file(course, lesson)
        .takeIf { it.isRegularFile() }?.let { projects[it] }

    fun open(course: Course, lesson: Lesson): LessonPack? {
        val file = file(course, lesson).takeIf { it.isRegularFile() } ?: return null
        // The AAD is the file's path relative to the cache, so a pack copied to another path fails
        // the GCM tag check. Any failure, in decryption or in parsing, deletes the file and
        // returns null.
        return runCatching { LessonPack.read(decrypt(file.readBytes(), aad(file))) }
            .onSuccess { projects[file] = it.hasProject }
            .onFailure { file.deleteIfExists() }   // не дать битому pack блокировать повторное скачивание
            .getOrNull()
    }

    fun install(
        ticket: DownloadTicket,
        course: Course,
        lesson: Lesson,
        cancellation: Cancellation,
        progress: (Long) -> Unit = {},
    ): LessonPack = InstallLog.run("lesson", {}) { sink ->
        sink("course=${course.id} lesson=${lesson.id} size=${ticket.size} sha256=${ticket.sha256.ifBlank { lesson.sha256 }}")
        // "done" is written to the log only after a successful install.
        installLogged(ticket, course, lesson, cancellation, progress).also { sink("done") }
    }

    private fun installLogged(
        ticket: DownloadTicket, course: Course, lesson: Lesson,
        cancellation: Cancellation, progress: (Long) -> Unit,
    ): LessonPack {
        // Нельзя принять «неизвестную» подпись — без sha256 пакет не сохраняется.
        val expected = ticket.sha256.ifBlank { lesson.sha256 }
        // The hash must be exactly 64 hex digits in either case. If both the ticket and the lesson
        // hash are blank, `expected` has length 0 and this throws before anything is downloaded.
        if (expected.length != 64 || !expected.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            throw InvalidDataException(CysaraBundle.message("core.packages.sha.required"))
        }
        // When the lesson has its own hash, the ticket's hash must equal it.
        if (lesson.sha256.isNotBlank() && !lesson.sha256.equals(expected, ignoreCase = true)) {
            throw InvalidDataException(CysaraBundle.message("core.packages.sha.mismatch"))
        }
        dropPlainCaches()

        val destination = file(course, lesson)
        destination.parent.createDirectories()
        // The random token keeps the temp names unique for each call. Both temp names start with
        // the destination name plus ".", so `pruneOthers` leaves them alone.
        val token = UUID.randomUUID().toString().replace("-", "")
        val download = destination.resolveSibling("${destination.name}.download-$token")
        val staging = destination.resolveSibling("${destination.name}.staging-$token")
        return try {
            Downloads.fetch(URI(ticket.url), download, cancellation, 1024L * 1024, progress)
            // A size of zero or less skips the size check.
            if (ticket.size > 0 && download.fileSize() != ticket.size) {
                throw InvalidDataException(CysaraBundle.message("course.download.size"))
            }
            if (!download.sha256().equals(expected, ignoreCase = true)) {
                throw InvalidDataException(CysaraBundle.message("core.packages.sha.mismatch"))
            }
            val bytes = download.readBytes()
            download.deleteIfExists()
            // Проверяем содержимое до шифрования; в кэш попадает только зашифрованный пакет.
            val pack = LessonPack.read(bytes)
            // Cancellation is checked after parsing and before anything is written into the cache.
            cancellation.check()
            val encrypted = encrypt(bytes, aad(destination))
            staging.writeBytes(encrypted)
            // The atomic move means readers see either the previous file or the complete new one,
            // never a partial write.
            staging.moveTo(destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            projects[destination] = pack.hasProject
            pruneOthers(destination, course)
            pack
        } finally {
            download.deleteIfExists()
            staging.deleteIfExists()
        }
    }

    /**
     * The parts are joined with NUL so that ("ab","c") and ("a","bc") give different digests. The
     * 64-hex digest is cut to 32 characters, which matches `HASHED`.
     */
    private fun name(vararg parts: String): String =
        Mac.getInstance(MAC).run {
            init(SecretKeySpec(key, MAC))
            HexFormat.of().formatHex(doFinal(parts.joinToString("\u0000").toByteArray())).take(32)
        }

    /**
     * The path is joined with "/" whatever the OS separator is, so the AAD is the same string on
     * every platform.
     */
    private fun aad(file: Path): ByteArray = cache.relativize(file)
        .joinToString("/")
        .toByteArray()

    /**
     * The output is MAGIC (4 bytes), then a fresh random 12-byte IV, then the ciphertext with the
     * 128-bit tag appended.
     */
    private fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        return MAGIC + iv + cipher.doFinal(plain)
    }

    private fun decrypt(data: ByteArray, aad: ByteArray): ByteArray {
        // Data shorter than the 16-byte header, or with a wrong prefix, is rejected before any
        // cipher work.
        if (data.size < MAGIC.size + IV_SIZE || !data.copyOf(MAGIC.size).contentEquals(MAGIC)) {
            throw InvalidDataException(CysaraBundle.message("course.download.invalid"))
        }
        val iv = data.copyOfRange(MAGIC.size, MAGIC.size + IV_SIZE)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad)
        // `doFinal` checks the tag and throws on a wrong key, wrong AAD or changed bytes. `open`
        // catches this.
        return cipher.doFinal(data, MAGIC.size + IV_SIZE, data.size - MAGIC.size - IV_SIZE)
    }

    private fun pruneOthers(current: Path, course: Course) {
        // Every other entry in the lesson directory is deleted, including packs for older hashes.
        // Temp files of this destination are kept.
        current.parent.listDirectoryEntries()
            .filter { it != current && !it.name.startsWith("${current.name}.") }
            .forEach { runCatching { it.deleteRecursively() } }
        // Каталог курса со старой схемой имён.
        runCatching { cache.resolve(name("course", course.slug)).takeIf(Files::exists)?.deleteRecursively() }
    }

    // Старые незамаскированные каталоги cache/<slug>/ удаляются.
    private fun dropPlainCaches() {
        // If there is no cache yet, there is nothing to clean.
        if (!cache.isDirectory()) return
        // Any top-level entry that is not 32 lowercase hex characters is removed.
        cache.listDirectoryEntries()
            .filter { !HASHED.matches(it.name) }
            .forEach { runCatching { it.deleteRecursively() } }
    }

    companion object {
        fun newKey(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
        /**
         * Example: "../x y" becomes ".._x_y", and stripping the leading dots gives "_x_y".
         */
        fun safe(segment: String): String =
            segment.replace(Regex("[^A-Za-z0-9._-]"), "_").trimStart('.').ifBlank { "_" }

        /**
         * Returns the lexicographically smallest match, or null when there is none.
         */
        fun projectFile(target: Path): Path? =
            target.listDirectoryEntries(PROJECT_PATTERN).minOrNull()

        fun defaultTarget(course: Course, lesson: Lesson, home: Path = Paths.get(System.getProperty("user.home"))): Path {
            // A path is free when it does not exist or is an empty directory.
            fun free(p: Path) = !p.exists() || Files.list(p).use { !it.findAny().isPresent }
            val base = home.resolve("CYSARAProjects").resolve("${safe(course.slug)}-${safe(lesson.slug)}")
            // Tries the base name, then "-2" up to "-999", and falls back to the base name when
            // all of them are taken.
            return if (free(base)) base else (2..999).asSequence()
                .map { base.resolveSibling("${base.name}-$it") }
                .firstOrNull(::free) ?: base
        }

        private const val MAC = "HmacSHA256"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
        private const val PROJECT_PATTERN = "*.cysara.json"
        /**
         * Course directories were once named with "course". `pruneOthers` deletes such a
         * directory.
         */
        private const val COURSE = "course2"
        private val MAGIC = "NCP1".toByteArray()
        private val HASHED = Regex("[0-9a-f]{32}")
        /**
         * Shared by all instances and keyed by the pack's path. It is filled only by `open` and
         * `install`, so `hasProject` stays null until one of them runs in the process.
         */
        private val projects = ConcurrentHashMap<Path, Boolean>()
    }
}
