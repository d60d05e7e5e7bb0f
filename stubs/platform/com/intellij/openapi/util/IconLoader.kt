// Stand-in for the IntelliJ Platform: icons from the plug-in's resources. An SVG is drawn as a small plain
// shape (the stand-in renders no SVG); PNG/GIF files are loaded as images.
package com.intellij.openapi.util

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon {
        val url = aClass.getResource(path)
        if (url != null && !path.endsWith(".svg")) return ImageIcon(url)
        return ResourceIcon(path.substringAfterLast('/').substringBeforeLast('.'), url != null)
    }

    /** A 16×16 rounded square with the first letter of the icon's name. */
    private class ResourceIcon(private val name: String, private val found: Boolean) : Icon {
        override fun getIconWidth(): Int = 16
        override fun getIconHeight(): Int = 16

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = if (found) Color(0x4A, 0x86, 0xC8) else Color.GRAY
                g2.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4)
                g2.color = Color.WHITE
                g2.font = g2.font.deriveFont(Font.BOLD, 10f)
                val mark = name.take(1).uppercase()
                val m = g2.fontMetrics
                g2.drawString(mark, x + 8 - m.stringWidth(mark) / 2, y + 8 + m.ascent / 2 - 1)
            } finally {
                g2.dispose()
            }
        }

        override fun toString(): String = "Icon($name)"
    }
}
