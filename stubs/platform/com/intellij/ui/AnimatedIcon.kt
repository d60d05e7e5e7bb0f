// Stand-in for the IntelliJ Platform: the "busy" icon, a ring with a gap that turns while it is painted.
package com.intellij.ui

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

open class AnimatedIcon : Icon {
    /**
     * Fixed at 16 pixels here, while the platform's icon size follows its frames, which are scaled
     * for the screen.
     */
    override fun getIconWidth(): Int = 16

    override fun getIconHeight(): Int = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Color(0x8C, 0x8C, 0x8C)
            g2.stroke = BasicStroke(2f)
            val start = ((System.currentTimeMillis() / 100) % 12).toInt() * 30
            g2.drawArc(x + 2, y + 2, 12, 12, start, 270)
        } finally {
            g2.dispose()
        }
        c?.let { javax.swing.Timer(100) { _ -> it.repaint() }.apply { isRepeats = false; start() } }
    }

    class Default : AnimatedIcon() {
        companion object {
            @JvmField val INSTANCE: AnimatedIcon = Default()
        }
    }
}
