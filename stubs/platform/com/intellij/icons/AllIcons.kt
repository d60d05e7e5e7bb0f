// Stand-in for the IntelliJ Platform: the platform's icons, drawn as small plain shapes.
package com.intellij.icons

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A 16×16 icon: a coloured disc with a one-character mark. */
class ShapeIcon(private val color: Color, private val mark: String) : Icon {
    /**
     * Unlike the platform's icons, these ignore the UI scale and are always 16 pixels square.
     */
    override fun getIconWidth(): Int = 16
    override fun getIconHeight(): Int = 16

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            g2.fillOval(x + 1, y + 1, 14, 14)
            g2.color = Color.WHITE
            g2.stroke = BasicStroke(1.5f)
            g2.font = g2.font.deriveFont(java.awt.Font.BOLD, 10f)
            val m = g2.fontMetrics
            g2.drawString(mark, x + 8 - m.stringWidth(mark) / 2, y + 8 + m.ascent / 2 - 1)
        } finally {
            g2.dispose()
        }
    }
}

object AllIcons {
    object Graph {
        @JvmField val ZoomIn: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "+")
        @JvmField val ZoomOut: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "−")
    }

    object Actions {
        @JvmField val Refresh: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "↻")
        @JvmField val Back: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "←")
        @JvmField val Forward: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "→")
        @JvmField val GC: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "⌫")
        @JvmField val Execute: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "▶")
        @JvmField val Suspend: Icon = ShapeIcon(Color(0xDB, 0x58, 0x60), "■")
        @JvmField val Pause: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "‖")
        @JvmField val Rerun: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "⟲")
        @JvmField val StartDebugger: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "◉")
        @JvmField val Close: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "×")
        @JvmField val Undo: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "↶")
        @JvmField val Redo: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "↷")
        @JvmField val Lightning: Icon = ShapeIcon(Color(0xE0, 0x9E, 0x1B), "⚡")
        @JvmField val Download: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "↓")
    }

    object General {
        @JvmField val InspectionsOK: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "✓")
        @JvmField val Warning: Icon = ShapeIcon(Color(0xE0, 0x9E, 0x1B), "!")
        @JvmField val Error: Icon = ShapeIcon(Color(0xDB, 0x58, 0x60), "×")
        @JvmField val Information: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "i")
        @JvmField val ArrowDown: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "▾")
        @JvmField val Add: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "+")
        @JvmField val Remove: Icon = ShapeIcon(Color(0xDB, 0x58, 0x60), "−")
        @JvmField val FitContent: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "↔")
        @JvmField val ArrowRight: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "▸")
        @JvmField val User: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "U")
        @JvmField val Settings: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "⚙")
        @JvmField val ZoomIn: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "+")
        @JvmField val ZoomOut: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "−")
        @JvmField val ActualZoom: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "1")
    }

    object Nodes {
        @JvmField val Annotationtype: Icon = ShapeIcon(Color(0x9E, 0x88, 0x0D), "@")
        @JvmField val Constant: Icon = ShapeIcon(Color(0x87, 0x10, 0x94), "c")
        @JvmField val Function: Icon = ShapeIcon(Color(0xDB, 0x58, 0x60), "f")
        @JvmField val Parameter: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "p")
        @JvmField val Plugin: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "P")
        @JvmField val Type: Icon = ShapeIcon(Color(0x00, 0x62, 0x7A), "T")
        @JvmField val Variable: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "v")
        @JvmField val Folder: Icon = ShapeIcon(Color(0xE0, 0x9E, 0x1B), "▤")
        @JvmField val Locked: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "🔒")
    }

    object FileTypes {
        @JvmField val Text: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "t")
        @JvmField val Image: Icon = ShapeIcon(Color(0x87, 0x10, 0x94), "▣")
    }

    object RunConfigurations {
        @JvmField val TestNotRan: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "○")
        @JvmField val TestPassed: Icon = ShapeIcon(Color(0x59, 0xA8, 0x69), "✓")
        @JvmField val TestFailed: Icon = ShapeIcon(Color(0xDB, 0x58, 0x60), "×")
    }

    object Vcs {
        @JvmField val History: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "⏱")
        @JvmField val Branch: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "⑂")
    }

    object Process {
        @JvmField val Step_1: Icon = ShapeIcon(Color(0x38, 0x9F, 0xD6), "◔")
    }

    object Ide {
        @JvmField val External_link_arrow: Icon = ShapeIcon(Color(0x8C, 0x8C, 0x8C), "↗")
    }
}
