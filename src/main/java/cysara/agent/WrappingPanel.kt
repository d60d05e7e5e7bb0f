package cysara.agent

import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.Scrollable

/**
 * A panel that follows the width of its scroll viewport, so wrapping content is laid out to the
 * visible width instead of growing sideways, while scrolling vertically.
 */
class WrappingPanel : JPanel(BorderLayout()), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(visible: Rectangle, orientation: Int, direction: Int): Int = JBUI.scale(16)
    /**
     * One block scroll moves by a full visible page.
     */
    override fun getScrollableBlockIncrement(visible: Rectangle, orientation: Int, direction: Int): Int = visible.height
    /**
     * Tracking the viewport width makes the viewport set this panel's width, so wrapping content
     * breaks lines at the visible edge instead of adding a horizontal scrollbar.
     */
    override fun getScrollableTracksViewportWidth(): Boolean = true
    /**
     * Height is not tracked, so taller content scrolls vertically.
     */
    override fun getScrollableTracksViewportHeight(): Boolean = false
}
