// Stand-in for the IntelliJ Platform: the colour scheme: the colours of each key, following fallbacks.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

open class EditorColorsScheme(val name: String) {
    private val overrides = java.util.concurrent.ConcurrentHashMap<String, TextAttributes>()

    /**
     * Fixed colours here, whereas the platform takes them from the scheme.
     */
    open val defaultBackground: Color get() = Color.WHITE
    open val defaultForeground: Color get() = Color.BLACK

    /** The colours of [key]: set for it in this scheme, its defaults, or those of the key it falls back to. */
    fun getAttributes(key: TextAttributesKey?): TextAttributes? {
        var k = key
        while (k != null) {
            overrides[k.externalName]?.let { return it }
            k.defaultAttributes?.let { return it }
            k = k.fallbackAttributeKey
        }
        return null
    }

    /** Sets the colours of [key] in this scheme (the Color Scheme settings page). */
    fun setAttributes(key: TextAttributesKey, attributes: TextAttributes) {
        overrides[key.externalName] = attributes
    }
}
