package cysara.browser

/**
 * @property mimeType The MIME type.
 * @property bytes The content.
 */
class MemoryResource(
    val mimeType: String,
    val bytes: ByteArray,
)
