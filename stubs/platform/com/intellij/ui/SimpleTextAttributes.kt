// Stand-in for the IntelliJ Platform: the style of a fragment of coloured text.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_PLAIN = Font.PLAIN
        const val STYLE_BOLD = Font.BOLD
        const val STYLE_ITALIC = Font.ITALIC
        const val STYLE_SMALLER = 8

        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
        /**
         * Fixed Color.GRAY, while the platform takes the theme's inactive text colour.
         */
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
        @JvmField val GRAY_SMALL_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN or STYLE_SMALLER, Color.GRAY)
    }
}
