// Stand-in for the IntelliJ Platform: a URL kept as the (already encoded) text it was made from.
package com.intellij.util

interface Url {
    fun toExternalForm(): String
}

object Urls {
    /** The URL [url], which must already be encoded. */
    @JvmStatic
    fun newFromEncoded(url: String): Url = EncodedUrl(java.net.URI(url).toString())

    private data class EncodedUrl(val text: String) : Url {
        override fun toExternalForm(): String = text

        override fun toString(): String = text
    }
}
