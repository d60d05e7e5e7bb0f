package cysara.course

/** Video metadata: duration and size. */
data class LessonVideo(val duration: Double, val size: Long)
