// Stand-in for the IntelliJ Platform: sizes, borders and theme colours. The stand-in does not scale.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
    @JvmStatic fun scale(i: Int): Int = i

    @JvmStatic fun scale(f: Float): Float = f

    @JvmStatic fun size(width: Int, height: Int): Dimension = Dimension(width, height)

    object Borders {
        @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
        @JvmStatic fun empty(offsets: Int): Border = BorderFactory.createEmptyBorder(offsets, offsets, offsets, offsets)
        @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border =
            BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
        @JvmStatic fun emptyTop(offset: Int): Border = empty(offset, 0, 0, 0)
        @JvmStatic fun emptyLeft(offset: Int): Border = empty(0, offset, 0, 0)
        @JvmStatic fun emptyBottom(offset: Int): Border = empty(0, 0, offset, 0)
        @JvmStatic fun emptyRight(offset: Int): Border = empty(0, 0, 0, offset)
    }

    object CurrentTheme {
        object Validator {
            @JvmStatic fun errorBorderColor(): Color = Color(0xE5, 0x3E, 0x4D)
        }
    }

    object Fonts {
        @JvmStatic fun label(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
    }
}
