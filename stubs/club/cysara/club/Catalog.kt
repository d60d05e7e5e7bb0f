// Stand-in for the club server: the course catalog, built from the files in its courses/ folder.
//
//   courses/<course-slug>/course.json      {"id", "title", "version", "product"}
//   courses/<course-slug>/<lesson-slug>/lesson.json
//                                          {"id", "position", "title", "summary", "free",
//                                           "handout"?, "duration"?}
//   courses/<course-slug>/<lesson-slug>/...   the lesson pack: lesson.json, top-level *.pdf and
//                                          project/**; a file named video.<ext> is the lesson's
//                                          video and stays out of the pack.
package cysara.club

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The text of [key], or null when it is missing or JSON null. */
internal fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content

class CatalogLesson(
    val id: Long,
    val slug: String,
    val position: Int,
    val title: String,
    val summary: String,
    val free: Boolean,
    /** The zipped lesson pack the download ticket points at. */
    val pack: ByteArray,
    val video: ByteArray?,
    val videoName: String?,
    val videoType: String?,
    val duration: Double,
) {
    val sha256: String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pack))
}

class CatalogCourse(
    val id: Long,
    val slug: String,
    val title: String,
    val version: String?,
    val product: String?,
    val lessons: List<CatalogLesson>,
)

class Catalog(val courses: List<CatalogCourse>) {
    private val byId = courses.flatMap { it.lessons }.associateBy { it.id }

    fun lesson(id: Long): CatalogLesson? = byId[id]

    companion object {
        private val VIDEO_TYPES = mapOf("mp4" to "video/mp4", "webm" to "video/webm", "ogv" to "video/ogg")

        fun load(root: Path): Catalog {
            if (!root.isDirectory()) return Catalog(emptyList())
            val courses = root.listDirectoryEntries().filter { it.resolve("course.json").isRegularFile() }.sorted().map { dir ->
                val c = json(dir.resolve("course.json"))
                CatalogCourse(
                    id = c.long("id"),
                    slug = dir.name,
                    title = c.str("title") ?: dir.name,
                    version = c.str("version"),
                    product = c.str("product"),
                    lessons = dir.listDirectoryEntries().filter { it.resolve("lesson.json").isRegularFile() }
                        .map(::lesson).sortedBy { it.position },
                )
            }
            return Catalog(courses)
        }

        private fun lesson(dir: Path): CatalogLesson {
            val l = json(dir.resolve("lesson.json"))
            val video = dir.listDirectoryEntries("video.*").firstOrNull { it.isRegularFile() && it.name.substringAfter('.') in VIDEO_TYPES }
            return CatalogLesson(
                id = l.long("id"),
                slug = dir.name,
                position = l.str("position")?.toIntOrNull() ?: 0,
                title = l.str("title") ?: dir.name,
                summary = l.str("summary").orEmpty(),
                free = l.str("free") == "true",
                pack = zip(dir, video),
                video = video?.readBytes(),
                videoName = video?.name,
                videoType = video?.let { VIDEO_TYPES[it.name.substringAfter('.')] },
                duration = l.str("duration")?.toDoubleOrNull() ?: 0.0,
            )
        }

        /** The lesson folder as a zip, entries sorted and dated alike so the digest stays the same. */
        private fun zip(dir: Path, video: Path?): ByteArray {
            val files = Files.walk(dir).use { s -> s.filter { it.isRegularFile() && it != video }.toList() }
                .map { dir.relativize(it).joinToString("/") to it }.sortedBy { it.first }
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                for ((name, file) in files) {
                    zip.putNextEntry(ZipEntry(name).apply { time = FIXED_TIME })
                    zip.write(file.readBytes())
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        private const val FIXED_TIME = 946_728_000_000L  // 2000-01-01 12:00 UTC

        private fun json(file: Path): JsonObject = Json.parseToJsonElement(file.readText()).jsonObject

        private fun JsonObject.long(key: String): Long =
            str(key)?.toLongOrNull() ?: throw IllegalArgumentException("$key missing in $this")
    }
}
