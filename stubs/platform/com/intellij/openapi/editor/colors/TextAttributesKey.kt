// Stand-in for the IntelliJ Platform: the name of a colour in the scheme, with the key it falls back to.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class TextAttributesKey private constructor(
    val externalName: String,
    val fallbackAttributeKey: TextAttributesKey?,
    /** The scheme's own attributes for a base key (the platform defaults); null to use the fallback. */
    val defaultAttributes: TextAttributes?,
) {
    override fun toString(): String = externalName

    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, TextAttributesKey>()

        @JvmStatic
        fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey?): TextAttributesKey =
            keys.getOrPut(externalName) { TextAttributesKey(externalName, fallbackAttributeKey, null) }

        @JvmStatic
        fun createTextAttributesKey(externalName: String): TextAttributesKey = createTextAttributesKey(externalName, null)

        /** A base key with the colours it has in the default scheme. */
        @JvmStatic
        fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes): TextAttributesKey =
            keys.getOrPut(externalName) { TextAttributesKey(externalName, null, defaultAttributes) }

        @JvmStatic
        fun find(externalName: String): TextAttributesKey? = keys[externalName]
    }
}
