/*
 * Serves files from the cysara/pdfjs classpath folder as in-memory resources, with the content
 * type picked from the file extension.
 */
package cysara.browser


internal object PdfJs {
    private val types = mapOf(
        "mjs" to "text/javascript",
        "js" to "text/javascript",
        "css" to "text/css",
        "wasm" to "application/wasm",
        "svg" to "image/svg+xml",
        "gif" to "image/gif",
        "png" to "image/png",
        "bcmap" to "application/octet-stream",
        "pfb" to "application/octet-stream",
        "ttf" to "font/ttf",
    )

    fun resource(path: String): MemoryResource? {
        // Refuse empty, current and parent directory segments so lookups stay inside the bundled folder
        if (path.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
        // Only listed extensions are served, and a path with no dot gets an empty extension and
        // returns null; for example "build/pdf.mjs" maps to text/javascript.
        val contentType = types[path.substringAfterLast('.', "")] ?: return null
        // A missing resource returns null, and use closes the stream after reading.
        val bytes = PdfJs::class.java.classLoader.getResourceAsStream("cysara/pdfjs/$path")
            ?.use { it.readBytes() } ?: return null
        return MemoryResource(contentType, bytes)
    }
}
