package cysara.course

/**
 * Lessons are listed even when the identity is not entitled.
 */
data class Course(
    val id: Long,
    val slug: String,
    val title: String,
    val version: String?,
    val product: String?,
    /** Whether this identity may take the course. */
    val entitled: Boolean,
    val lessons: List<Lesson>,
)
