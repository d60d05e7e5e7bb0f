package cysara.course

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import cysara.license.list
import cysara.license.text

/** Parses course catalog bodies and download/video tickets. */
object CourseJson {
    /** Reads the `courses` array; each course's lessons are sorted by position. */
    fun courses(body: JsonObject): List<Course> = body.list("courses").map { el ->
        val o = el.jsonObject
        // Missing or non-numeric ids become 0, so several malformed courses can share id 0 and
        // collide when merged by id.
        Course(
            id = o.text("id")?.toLongOrNull() ?: 0,
            slug = o.text("slug").orEmpty(),
            title = o.text("title").orEmpty(),
            version = o.text("version"),
            product = o.text("product"),
            entitled = o.bool("entitled"),
            lessons = o.list("lessons").map { le ->
                val l = le.jsonObject
                Lesson(
                    id = l.text("id")?.toLongOrNull() ?: 0,
                    slug = l.text("slug").orEmpty(),
                    position = l.text("position")?.toIntOrNull() ?: 0,
                    title = l.text("title").orEmpty(),
                    summary = l.text("summary").orEmpty(),
                    sha256 = l.text("sha256").orEmpty(),
                    size = l.text("size")?.toLongOrNull() ?: 0,
                    free = l.bool("free"),
                    open = l.bool("open"),
                    progress = l.text("progress"),
                    video = (l["video"] as? JsonObject)?.let { v ->
                        LessonVideo(duration = v.text("duration")?.toDoubleOrNull() ?: 0.0,
                            size = v.text("size")?.toLongOrNull() ?: 0)
                    },
                )
            }.sortedBy { it.position },
        )
    }

    /**
     * A ticket without a url is rejected with IOException; every other field falls back to empty,
     * 0 or null.
     */
    fun ticket(o: JsonObject): DownloadTicket = DownloadTicket(
        url = o.text("url") ?: throw IOException("no url"),
        sha256 = o.text("sha256").orEmpty(),
        size = o.text("size")?.toLongOrNull() ?: 0,
        expiresAt = o.text("expires_at"),
    )

    fun videoTicket(o: JsonObject): VideoTicket = VideoTicket(
        url = o.text("url") ?: throw IOException("no url"),
        expiresAt = o.text("expires_at"),
    )

    /**
     * Only the literal content "true" counts, so absent keys, nulls and values like "1" all read
     * as false.
     */
    private fun JsonObject.bool(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.content == "true"

    /**
     * Merges the account catalog (primary) with the lab mirror into one list plus a source map.
     *
     * The account course is kept as is, including its lesson order; only `entitled` and lesson
     * `open` fold in from the matching lab course. Lab-only courses are appended, and the result
     * is sorted by slug. The map records which source opened each open lesson.
     */
    fun merge(account: List<Course>?, lab: List<Course>?): Pair<List<Course>, Map<Long, CourseSource>> {
        val src = LinkedHashMap<Long, CourseSource>()
        val labById = lab.orEmpty().associateBy { it.id }
        // With no account catalog the lab list stands in as primary, and no lab course is then
        // matched against itself.
        val merged = (account ?: lab.orEmpty()).map { ac ->
            val lc = if (account != null) labById[ac.id] else null
            val laby = lc?.lessons?.associateBy { it.id } ?: emptyMap()
            // Access is the union of both sources: either catalog granting it is enough.
            val entitled = ac.entitled || (lc?.entitled == true)
            // Keep the account's lessons and order; fold in only access (`open`) from the lab.
            val fired = ac.lessons.map { a ->
                val open = a.open || (laby[a.id]?.open == true)
                // The account wins attribution when both open a lesson; with the lab as primary
                // every open lesson is marked LAB.
                if (a.open) src[a.id] = if (account != null) CourseSource.ACCOUNT else CourseSource.LAB
                else if (laby[a.id]?.open == true) src[a.id] = CourseSource.LAB
                a.copy(open = open)
            }
            ac.copy(entitled = entitled, lessons = fired)
        }.plus(
            if (account != null) lab.orEmpty().filter { lc -> account.none { it.id == lc.id } }
                .also { extra -> extra.forEach { c -> c.lessons.forEach { if (it.open) src[it.id] = CourseSource.LAB } } }
            else emptyList(),
        ).sortedBy { it.slug }
        // The map holds only open lessons; a lesson id opened in two courses keeps the source
        // written last.
        return merged to src
    }
}
