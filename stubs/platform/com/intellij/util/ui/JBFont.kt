// Stand-in for the IntelliJ Platform: a Font with shortcuts to its variants.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {
    fun asBold(): JBFont = JBFont(deriveFont(BOLD))

    override fun deriveFont(size: Float): JBFont = JBFont(super.deriveFont(size))

    companion object {
        @JvmStatic
        fun label(): JBFont = JBFont(UIManager.getFont("Label.font") ?: Font(DIALOG, PLAIN, 13))

        @JvmStatic
        fun create(font: Font): JBFont = JBFont(font)
    }
}
