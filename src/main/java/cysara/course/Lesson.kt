package cysara.course

/** One lesson within a course, with its access flag ([open]) and the caller's progress. */
data class Lesson(
    val id: Long,
    val slug: String,
    val position: Int,
    val title: String,
    val summary: String,
    val sha256: String,
    val size: Long,
    val free: Boolean,
    val open: Boolean,
    val progress: String?,
    val video: LessonVideo? = null,
)
