/*
 * Unzips a lesson pack into a map from normalized entry path to bytes, and rejects the pack if any
 * name fails normalization or if lesson.json is missing. Instances come only from read. After
 * that, handout picks a PDF using lesson.json's "handout" field or a top-level fallback.
 * createProject copies the "project/" entries into an empty target directory, then writes the
 * lesson marker and applies new-project defaults.
 */
package cysara.course

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

import kotlin.io.readBytes

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

import cysara.CysaraBundle
import cysara.core.InvalidDataException
import cysara.core.JsonFiles
import cysara.license.text
import cysara.project.NewProjectDefaults

/**
 * A downloaded lesson pack: lesson.json, optional PDF handout, and optional starter project.
 */
class LessonPack private constructor(private val entries: Map<String, ByteArray>) {
    /**
     * Directory entries are never stored, so this is true only when at least one file sits under
     * "project/".
     */
    val hasProject: Boolean get() = entries.keys.any { it.startsWith("project/") }

    /**
     * Any failure reading lesson.json yields no name, so the fallback PDF is used. For example, a
     * handout of "docs\guide.pdf" normalizes to "docs/guide.pdf", and if that entry exists the
     * result is ("guide.pdf", bytes).
     */
    fun handout(): Pair<String, ByteArray>? {
        val handoutName = runCatching {
            Json.parseToJsonElement(entries.getValue("lesson.json").decodeToString()).jsonObject.text("handout")
        }.getOrNull()
        val named = handoutName?.let(::normalize)
        // The fallback is the lexicographically smallest top-level name ending in ".pdf" in any
        // case, so "A.pdf" is chosen before "b.pdf".
        val fallback = entries.keys
            .filter { !it.contains('/') && it.endsWith(".pdf", ignoreCase = true) }
            .minOrNull()
        val file = named?.takeIf(entries::containsKey) ?: fallback ?: return null
        return file.substringAfterLast('/') to entries.getValue(file)
    }

    fun createProject(target: Path, marker: LessonMarker): Path {
        if (!hasProject) throw IOException(CysaraBundle.message("course.project.none"))
        // The target must be absent or an empty directory.
        if (Files.exists(target) && Files.list(target).use { it.findAny().isPresent }) {
            throw IOException(CysaraBundle.message("example.not.empty"))
        }
        Files.createDirectories(target)
        for ((entry, bytes) in entries) {
            if (!entry.startsWith("project/")) continue
            // Names were normalized in read, so none has a "..", a colon or a leading slash.
            val file = target.resolve(entry.removePrefix("project/"))
            Files.createDirectories(file.parent)
            Files.write(file, bytes)
        }
        // The marker is written after the files. LessonMarker.read later finds it to identify the
        // lesson for progress reporting.
        JsonFiles.write(target.resolve(LessonMarker.FILE), marker, LessonMarker.serializer())
        NewProjectDefaults.apply(target)
        return target
    }

    companion object {
        fun read(zip: ByteArray): LessonPack {
            val entries = linkedMapOf<String, ByteArray>()
            ZipInputStream(ByteArrayInputStream(zip)).use { input ->
                while (true) {
                    // A later entry with the same normalized name overwrites an earlier one.
                    val entry = input.nextEntry ?: break
                    // One bad name rejects the whole pack, including names that normalize to
                    // nothing, such as "./".
                    val name = normalize(entry.name) ?: throw InvalidDataException(CysaraBundle.message("course.download.invalid"))
                    if (!entry.isDirectory) entries[name] = input.readBytes()
                }
            }
            if (!entries.containsKey("lesson.json")) throw InvalidDataException(CysaraBundle.message("course.download.invalid"))
            return LessonPack(entries)
        }

        /**
         * For example, "project\src\a.v" becomes "project/src/a.v" and "a//./b" becomes "a/b".
         * Inputs like "../x", "/x" and "C:x" give null.
         */
        private fun normalize(name: String): String? {
            val parts = name.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            if (name.startsWith("/") || name.startsWith("\\") || parts.any { it == ".." || it.contains(':') }) return null
            return parts.takeIf { it.isNotEmpty() }?.joinToString("/")
        }
    }
}
