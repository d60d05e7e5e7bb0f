// Stand-in for the IntelliJ Platform: a FlowLayout whose preferred size wraps the components onto as many rows
// as the container's width needs.
package com.intellij.util.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

open class WrapLayout @JvmOverloads constructor(align: Int = LEFT, hgap: Int = 5, vgap: Int = 5) : FlowLayout(align, hgap, vgap) {
    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target, true)

    override fun minimumLayoutSize(target: Container): Dimension =
        layoutSize(target, false).also { it.width -= hgap + 1 }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension = synchronized(target.treeLock) {
        var container: Container = target
        while (container.size.width == 0 && container.parent != null) container = container.parent
        val insets = target.insets
        val available = (if (container.size.width == 0) Int.MAX_VALUE else container.size.width) - insets.left - insets.right - hgap * 2
        val size = Dimension(0, 0)
        var rowWidth = 0
        var rowHeight = 0
        for (c in target.components) {
            if (!c.isVisible) continue
            val d = if (preferred) c.preferredSize else c.minimumSize
            if (rowWidth > 0 && rowWidth + hgap + d.width > available) {
                size.width = maxOf(size.width, rowWidth)
                size.height += rowHeight + vgap
                rowWidth = 0
                rowHeight = 0
            }
            if (rowWidth > 0) rowWidth += hgap
            rowWidth += d.width
            rowHeight = maxOf(rowHeight, d.height)
        }
        size.width = maxOf(size.width, rowWidth)
        size.height += rowHeight
        size.width += insets.left + insets.right + hgap * 2
        size.height += insets.top + insets.bottom + vgap * 2
        // Inside a scroll pane the width follows the viewport, so leave room for it to shrink.
        if (SwingUtilities.getAncestorOfClass(JScrollPane::class.java, target) != null && target.isValid) size.width -= hgap + 1
        size
    }
}
