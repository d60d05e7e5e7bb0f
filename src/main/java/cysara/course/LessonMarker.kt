package cysara.course

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.Serializable

import cysara.core.JsonFiles

/**
 * The `.cysara-lesson.json` marker stored at the root of a lesson project.
 */
@Serializable
data class LessonMarker(
    val course: String,
    val lessonId: Long,
    val lesson: String,
    val title: String,
    val version: String? = null,
) {
    companion object {
        const val FILE = ".cysara-lesson.json"

        /** The marker in [projectRoot], or null when the file is missing or can't be read. */
        fun read(projectRoot: Path): LessonMarker? {
            // A directory or other non-regular file at this name counts as absent, so read returns
            // null rather than attempting to parse it.
            val path = projectRoot.resolve(FILE).takeIf { Files.isRegularFile(it) } ?: return null
            // Any failure while reading or decoding the file also yields null, so callers cannot
            // tell a corrupt marker from a missing one.
            return runCatching { JsonFiles.read(path, serializer()) }.getOrNull()
        }
    }
}
