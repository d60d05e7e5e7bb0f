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

    @JvmStatic fun scaleFontSize(fontSize: Float): Int = Math.round(fontSize)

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
        @JvmStatic fun compound(outside: Border?, inside: Border?): Border = BorderFactory.createCompoundBorder(outside, inside)
        @JvmStatic fun customLine(color: Color, thickness: Int): Border = BorderFactory.createLineBorder(color, thickness)
        @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
            BorderFactory.createMatteBorder(top, left, bottom, right, color)
        @JvmStatic fun customLineRight(color: Color): Border = customLine(color, 0, 0, 0, 1)
        @JvmStatic fun customLineBottom(color: Color): Border = customLine(color, 0, 0, 1, 0)
    }

    /**
     * Each colour here is fixed and the same under every look and feel, whereas the platform's
     * theme colours follow the current theme, such as light or dark.
     */
    object CurrentTheme {
        object Validator {
            @JvmStatic fun errorBorderColor(): Color = Color(0xE5, 0x3E, 0x4D)
        }

        object ToolWindow {
            @JvmStatic fun borderColor(): Color = Color(0xD1, 0xD1, 0xD1)
            @JvmStatic fun headerBorderBackground(): Color = Color(0xD1, 0xD1, 0xD1)
        }

        object Banner {
            @JvmField val INFO_BACKGROUND: Color = Color(0xE6, 0xEE, 0xF7)
        }

        object CustomFrameDecorations {
            @JvmStatic fun separatorForeground(): Color = Color(0xD1, 0xD1, 0xD1)
        }

        object Link {
            object Foreground {
                @JvmField val ENABLED: Color = Color(0x28, 0x73, 0xD1)
            }
        }
    }

    object Fonts {
        @JvmStatic fun label(): JBFont = JBFont.label()

        @JvmStatic fun smallFont(): JBFont = label().deriveFont(label().size2D - 2f)

        @JvmStatic fun create(fontFamily: String, size: Int): JBFont = JBFont.create(Font(fontFamily, Font.PLAIN, size))

        @JvmStatic fun label(size: Float): JBFont = JBFont.label().deriveFont(size)
    }
}
