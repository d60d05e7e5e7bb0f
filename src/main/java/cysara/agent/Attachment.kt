package cysara.agent

import java.nio.file.Path
import kotlin.ranges.IntRange

/** A file or image attached to a prompt's context. */
sealed class Attachment(val label: String) {
    /** Text content of a file, optionally limited to [lines]. */
    class File(
        val path: Path,
        val text: String,
        val lines: IntRange? = null,
        val mimeType: String = "text/plain",
    ) : Attachment("${path.fileName}${lines?.let { ":${it.first}-${it.last}" } ?: ""}")

    /** Binary image content; [mimeType] e.g. `image/png`. */
    class Image(name: String, val bytes: ByteArray, val mimeType: String) : Attachment(name)
}
