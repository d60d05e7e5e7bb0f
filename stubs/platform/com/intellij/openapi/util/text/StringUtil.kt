// Stand-in for the IntelliJ Platform: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
    /** Escapes the characters that XML and HTML text cannot hold as they are. */
    @JvmStatic
    fun escapeXmlEntities(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    /** [text] without its HTML tags. */
    @JvmStatic
    fun removeHtmlTags(text: String?): String = text.orEmpty().replace(Regex("<[^>]*>"), "")
}
