// Stand-in for the IntelliJ Platform: a plain colour (not text attributes) on a colour settings page.
package com.intellij.openapi.options.colors

class ColorDescriptor(val displayName: String, val key: String) {
    companion object {
        @JvmField
        val EMPTY_ARRAY: Array<ColorDescriptor> = emptyArray()
    }
}
