package cysara.browser

import java.util.UUID

/**
 * Content served from memory under its own origin rather than from disk.
 *
 * @property url Where the page is served from; each resource is what follows it.
 * @property files Each resource's path after [url] mapped to its MIME type and content.
 * @property actions What each path after [url] runs on the EDT instead of being
 * navigated to.
 */
class MemoryContent(
    val files: Map<String, MemoryResource>,
    val actions: Map<String, () -> Unit> = emptyMap(),
) {
    /**
     * A random path segment keeps each instance's resources apart on the shared host, so two tabs
     * never serve each other's files; the key "" names the page itself.
     */
    val url: String = "http://${CysaraBrowser.CONTENT_HOST}/${UUID.randomUUID()}/"
}
