// Stand-in for the IntelliJ Platform: a colour with a variant for dark themes; the stand-in's theme is light.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(regular: Color, val darkVariant: Color) : Color(regular.rgb, true) {
    constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

    companion object {
        @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF, 0x64, 0x64))
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)
        @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color(0x58, 0x9D, 0xF6))

        @JvmStatic
        fun namedColor(name: String, default: Color): Color = UIManager.getColor(name) ?: default

        @JvmStatic
        fun border(): Color = Color(0xD1, 0xD1, 0xD1)

        @JvmStatic
        fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    }
}
