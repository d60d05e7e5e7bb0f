// Stand-in for the IntelliJ Platform: how the host's text editor draws its text: a Swing text pane that does not
// wrap lines, whose folded text is hidden behind a placeholder, with wavy underlines for problems.
package com.intellij.openapi.fileEditor.impl.text

import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Shape
import java.awt.event.MouseEvent
import javax.swing.JTextPane
import javax.swing.text.AbstractDocument
import javax.swing.text.BoxView
import javax.swing.text.ComponentView
import javax.swing.text.Element
import javax.swing.text.IconView
import javax.swing.text.JTextComponent
import javax.swing.text.LabelView
import javax.swing.text.LayeredHighlighter
import javax.swing.text.ParagraphView
import javax.swing.text.Position
import javax.swing.text.StyleConstants
import javax.swing.text.StyledEditorKit
import javax.swing.text.View
import javax.swing.text.ViewFactory

/** Character attributes of folded text: every folded character has [FOLDED]; the first one also [PLACEHOLDER]. */
internal object FoldAttributes {
    val FOLDED = object { override fun toString() = "folded" }
    val PLACEHOLDER = object { override fun toString() = "foldPlaceholder" }
}

/** The editor's text pane: lines are not wrapped; tooltips come from [tooltipAt]. */
internal class EditorTextPane : JTextPane() {
    var tooltipAt: (Int) -> String? = { null }

    init {
        editorKit = FoldingEditorKit()
    }

    override fun getScrollableTracksViewportWidth(): Boolean =
        parent?.let { ui.getPreferredSize(this).width <= it.size.width } ?: true

    override fun getToolTipText(event: MouseEvent): String? {
        val offset = runCatching { viewToModel2D(event.point) }.getOrDefault(-1)
        return if (offset < 0) null else tooltipAt(offset)
    }
}

private class FoldingEditorKit : StyledEditorKit() {
    private val factory = ViewFactory { element ->
        when (element.name) {
            AbstractDocument.ContentElementName -> FoldableLabelView(element)
            AbstractDocument.ParagraphElementName -> FoldableParagraphView(element)
            AbstractDocument.SectionElementName -> BoxView(element, View.Y_AXIS)
            StyleConstants.ComponentElementName -> ComponentView(element)
            StyleConstants.IconElementName -> IconView(element)
            else -> LabelView(element)
        }
    }

    override fun getViewFactory(): ViewFactory = factory
}

/** A run of text; folded, it takes no room, or the room of its placeholder when it starts the fold. */
private class FoldableLabelView(element: Element) : LabelView(element) {
    private val hidden: Boolean get() = attributes.getAttribute(FoldAttributes.FOLDED) == true
    private val placeholder: String? get() = attributes.getAttribute(FoldAttributes.PLACEHOLDER) as? String

    private fun placeholderWidth(): Float {
        val text = placeholder ?: return 0f
        val metrics = container?.getFontMetrics(font) ?: return 0f
        return (metrics.stringWidth(text) + 6).toFloat()
    }

    override fun getPreferredSpan(axis: Int): Float =
        if (hidden && axis == X_AXIS) placeholderWidth() else super.getPreferredSpan(axis)

    override fun getMinimumSpan(axis: Int): Float =
        if (hidden && axis == X_AXIS) placeholderWidth() else super.getMinimumSpan(axis)

    override fun getBreakWeight(axis: Int, pos: Float, len: Float): Int =
        if (hidden) BadBreakWeight else super.getBreakWeight(axis, pos, len)

    override fun breakView(axis: Int, p0: Int, pos: Float, len: Float): View =
        if (hidden) this else super.breakView(axis, p0, pos, len)

    override fun modelToView(pos: Int, a: Shape, b: Position.Bias): Shape {
        if (!hidden) return super.modelToView(pos, a, b)
        val r = a.bounds
        return Rectangle(if (pos > startOffset) r.x + r.width else r.x, r.y, 0, r.height)
    }

    override fun viewToModel(x: Float, y: Float, a: Shape, biasReturn: Array<Position.Bias>): Int {
        if (!hidden) return super.viewToModel(x, y, a, biasReturn)
        biasReturn[0] = Position.Bias.Forward
        val r = a.bounds
        return if (x < r.x + r.width / 2f) startOffset else endOffset
    }

    override fun paint(g: Graphics, a: Shape) {
        if (!hidden) return super.paint(g, a)
        val text = placeholder ?: return
        val r = a.bounds
        val metrics = g.getFontMetrics(font)
        g.color = Color(0xE8, 0xE8, 0xE8)
        g.fillRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 6, 6)
        g.color = Color.GRAY
        g.drawRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 6, 6)
        g.font = font
        g.drawString(text, r.x + 3, r.y + metrics.ascent)
    }
}

/** A line; a line folded away whole takes no height. */
private class FoldableParagraphView(element: Element) : ParagraphView(element) {
    private fun foldedAway(): Boolean {
        val line = element
        if (line.elementCount == 0) return false
        for (i in 0 until line.elementCount) {
            val attributes = line.getElement(i).attributes
            if (attributes.getAttribute(FoldAttributes.FOLDED) != true || attributes.getAttribute(FoldAttributes.PLACEHOLDER) != null) return false
        }
        return true
    }

    override fun getPreferredSpan(axis: Int): Float = if (axis == Y_AXIS && foldedAway()) 0f else super.getPreferredSpan(axis)
    override fun getMinimumSpan(axis: Int): Float = if (axis == Y_AXIS && foldedAway()) 0f else super.getMinimumSpan(axis)
    override fun getMaximumSpan(axis: Int): Float = if (axis == Y_AXIS && foldedAway()) 0f else super.getMaximumSpan(axis)

    override fun paint(g: Graphics, a: Shape) {
        if (!foldedAway()) super.paint(g, a)
    }
}

/** A wavy underline in [color], as problems are shown. */
internal class WavePainter(private val color: Color) : LayeredHighlighter.LayerPainter() {
    override fun paint(g: Graphics, p0: Int, p1: Int, bounds: Shape, c: JTextComponent) {}

    override fun paintLayer(g: Graphics, p0: Int, p1: Int, bounds: Shape, c: JTextComponent, view: View): Shape? {
        val r = if (p0 == view.startOffset && p1 == view.endOffset) bounds.bounds
        else runCatching { view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds).bounds }.getOrNull() ?: return null
        if (r.width <= 0) return r
        g.color = color
        val y = r.y + r.height - 3
        var x = r.x
        while (x < r.x + r.width) {
            g.drawLine(x, y + 2, x + 2, y)
            g.drawLine(x + 2, y, x + 4, y + 2)
            x += 4
        }
        return r
    }
}
