/*
 * Draws blocks laid out by BlockLayout onto a Graphics2D, reading every position and size from the
 * layout and computing none of its own. paint is the entry for a box tree: it draws a module or a
 * plain block, recurses into the children, then adds the highlight outline and the issue marker.
 * Shapes are built as Areas by shape, header and outline, and part draws each row part and then
 * recurses into its nested parts. The public drawing methods work on a copy of the Graphics2D they
 * receive and dispose of it afterwards. The private helpers change the colour, stroke and font of
 * the copy they are handed. Text widths from measurer use FONT, the font the text is drawn in, so
 * measured and drawn widths agree.
 */
package cysara.blocks

import com.intellij.ui.JBColor
import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.util.MissingResourceException
import javax.swing.JComponent
import kotlin.math.min
import cysara.CysaraBundle

/**
 * Draws laid-out blocks: Scratch-style coloured shapes by category, with their parts (labels,
 * inputs, dropdowns, reporters, badges, buttons), module bodies with their pins and cards, notes,
 * issue markers, and the drag ghost and snap shadow. All geometry comes from [BlockLayout]; text
 * is measured with [FONT], the same font it is drawn in.
 */
object BlockPainter {

    /** A problem the daemon reported inside a block. */
    class Issue(val error: Boolean, val message: String)

    /** The base font blocks are measured and drawn in (12 pt). */
    val FONT: Font = Font(Font.SANS_SERIF, Font.PLAIN, 12)

    /** Badge text, at [BlockLayout.SMALL] of the base size. */
    private val SMALL_FONT: Font = FONT.deriveFont((12 * BlockLayout.SMALL).toFloat())

    /**
     * These two colours are public JBColors, with a light and a dark variant. The module body is
     * blended towards BACKGROUND.
     */
    val BACKGROUND: Color = JBColor(0xF7F8FA, 0x1E1F22)
    val HINT: Color = JBColor(0x6C707E, 0x9DA0A8)

    /**
     * These are plain Colors, the same in both themes. Block text is white on the category fills.
     */
    private val TEXT = Color.WHITE
    private val DARK_TEXT = Color(0x2B2D30)
    private val HIGHLIGHT = Color(0xFFD500)
    private val NOTE_FILL = Color(0xFFF4C2)
    private val NOTE_BORDER = Color(0xE0C060)
    private val CARD_FILL = Color(255, 255, 255, 200)
    private val CARD_BORDER = Color(0xB8BCC4)
    private val GRIP = Color(0xE3E6EB)
    private val ERROR = Color(0xE5484D)
    private val WARNING = Color(0xF5A524)

    /** A text measurer in the base font, as the component's metrics see it. */
    fun measurer(component: JComponent): (String) -> Double {
        // Metrics are taken from the component for FONT. getStringBounds returns a double, so
        // fractional widths reach the caller unrounded.
        val metrics = component.getFontMetrics(FONT)
        return { s -> metrics.getStringBounds(s, null).width }
    }

    /** The display text of a label: the bundle's `blocks.<key>` with the label's arguments. */
    fun label(label: Label): String = try {
        // The label's args fill the bundle pattern's placeholders in order.
        CysaraBundle.message("blocks.${label.key}", *label.args.toTypedArray())
    } catch (_: MissingResourceException) {
        // This is the fallback when the bundle has no such key: the first argument, else the key's
        // last dotted segment. For example, key "ops.add" with no args shows "add".
        label.args.firstOrNull() ?: label.key.substringAfterLast('.')
    }

    /** Fill and border colour of a category. */
    fun colors(category: Category): Pair<Color, Color> {
        // The when is used as an expression, so it must cover every Category value. Each of the
        // eight values shown gets one fixed fill.
        val fill = Color(when (category) {
            Category.MODULE -> 0x4C97FF
            Category.EVENTS -> 0xFFBF00
            Category.CONTROL -> 0xFFAB19
            Category.VARIABLES -> 0xFF8C1A
            Category.OPERATORS -> 0x59C059
            Category.LOOKS -> 0x9966FF
            Category.MY_BLOCKS -> 0xFF6680
            Category.RAW -> 0x8C8C8C
        })
        // The border is the fill with every channel scaled to 78%. For example, 0x4C97FF
        // (76,151,255) becomes (59,117,198).
        return fill to shade(fill, 0.78)
    }

    /** Antialiased shapes and text in the base font. */
    fun setup(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        // STROKE_PURE leaves stroke geometry unnormalised, so thin outlines stay at their
        // fractional Double coordinates.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.font = FONT
    }

    /**
     * A box and everything nested in it. [highlighted] gets an outline, [dragged] is dimmed where
     * it still stands, and blocks with [issues] get a marker.
     */
    fun paint(
        g: Graphics2D,
        box: BlockLayout.Box,
        highlighted: Block? = null,
        dragged: Block? = null,
        issues: Map<Block, List<Issue>> = emptyMap(),
    ) {
        // Each recursive call copies g2, so a child inherits this box's composite. A dragged
        // block's nested blocks are therefore dimmed to 0.35 along with it.
        val g2 = g.create() as Graphics2D
        try {
            if (box.block === dragged) g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f)
            if (box.body != null) module(g2, box) else block(g2, box)
            // Children are drawn after the parent's shape so they lie on top of it. The highlight
            // and the marker come after the children so nothing covers them.
            for (child in box.children) paint(g2, child, highlighted, dragged, issues)
            if (box.block === highlighted) {
                g2.color = HIGHLIGHT
                g2.stroke = BasicStroke(3f)
                g2.draw(outline(box))
            }
            // An empty issue list draws no marker, the same as a missing entry.
            issues[box.block]?.takeIf { it.isNotEmpty() }?.let { marker(g2, box, it) }
        } finally {
            g2.dispose()
        }
    }

    /** A note beside its block, tied to it by a dashed line. */
    fun note(g: Graphics2D, note: BlockLayout.Note) {
        val g2 = g.create() as Graphics2D
        try {
            g2.color = NOTE_BORDER
            // The dashes are 3px on and 3px off. They run from 12px left of the note to its left
            // edge, at mid-height.
            g2.stroke = BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, floatArrayOf(3f, 3f), 0f)
            g2.draw(Line2D.Double(note.x - 12, note.y + note.h / 2, note.x, note.y + note.h / 2))
            g2.stroke = BasicStroke(1f)
            val r = RoundRectangle2D.Double(note.x, note.y, note.w, note.h, 6.0, 6.0)
            g2.color = NOTE_FILL
            g2.fill(r)
            g2.color = NOTE_BORDER
            g2.draw(r)
            g2.color = DARK_TEXT
            g2.font = FONT
            // The note text is one drawString, 8px in from the note's left edge and centred
            // vertically by baseline.
            g2.drawString(note.text, (note.x + 8).toFloat(), baseline(g2, note.y, note.h))
        } finally {
            g2.dispose()
        }
    }

    /** Where [box] would land if dropped at ([x], [y]): its silhouette, greyed. */
    fun shadow(g: Graphics2D, box: BlockLayout.Box, x: Double, y: Double) {
        val g2 = g.create() as Graphics2D
        try {
            // The translation moves the box's laid-out origin to the drop point, so the outline
            // built in layout coordinates lands there. For example, a box at (100,40) dropped at
            // (130,60) shifts by (30,20).
            g2.translate(x - box.x, y - box.y)
            // Black at alpha 50 of 255 is about 20% opaque.
            g2.color = Color(0, 0, 0, 50)
            g2.fill(outline(box))
        } finally {
            g2.dispose()
        }
    }

    /** The dragged [box] drawn at ([x], [y]), slightly see-through. */
    fun ghost(g: Graphics2D, box: BlockLayout.Box, x: Double, y: Double) {
        val g2 = g.create() as Graphics2D
        try {
            g2.translate(x - box.x, y - box.y)
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f)
            // paint is called with dragged left null, so the ghost gets only the 0.8 composite set
            // above and not the 0.35 dimming.
            paint(g2, box)
        } finally {
            g2.dispose()
        }
    }

    /** The centre of a box's issue marker: near its top-right corner, below any hat. */
    fun markerCenter(box: BlockLayout.Box): Point2D =
        Point2D.Double(box.x + box.w - 10, box.y + (if (box.block.kind.hat) BlockLayout.HAT else 0.0) + 10)

    // ---- shapes ----

    private fun block(g: Graphics2D, box: BlockLayout.Box) {
        val (fill, border) = colors(box.block.kind.category)
        val s = shape(box)
        g.color = fill
        g.fill(s)
        g.color = border
        g.stroke = BasicStroke(1f)
        g.draw(s)
        // The parts of a plain block sit on its dark category fill, so their labels are drawn in
        // white.
        for (row in box.rows) for (p in row.parts) part(g, p, border, onLight = false)
    }

    /** A module: header with its rows, a pale body with port pins on its edges, framed cards. */
    private fun module(g: Graphics2D, box: BlockLayout.Box) {
        val (fill, border) = colors(Category.MODULE)
        // paint routes a box here only when its body is non-null, so for that caller the assertion
        // holds.
        val body = box.body!!
        val bodyShape = RoundRectangle2D.Double(body.x, body.y, body.width, body.height, 12.0, 12.0)
        // The body fill is the module blue moved 88% of the way towards BACKGROUND. With the
        // light-theme background 0xF7F8FA this gives (226,236,250).
        g.color = mix(fill, BACKGROUND, 0.88)
        g.fill(bodyShape)
        g.color = border
        g.stroke = BasicStroke(1f)
        g.draw(bodyShape)
        // The header is filled after the body, so it covers the body's top edge where the two
        // meet.
        val header = header(box)
        g.color = fill
        g.fill(header)
        g.color = border
        g.draw(header)
        for (row in box.rows) for (p in row.parts) part(g, p, border, onLight = false)
        for (pin in box.pins) {
            // Each pin stub is a 2px line at the pin's mid-height. It runs from pin.edge to 2px
            // short of the label: left of the label for inputs, right of it for outputs. A 6px
            // square sits at the edge end.
            val y = pin.y + pin.h / 2
            g.color = border
            g.stroke = BasicStroke(2f)
            g.draw(Line2D.Double(pin.edge, y, if (pin.input) pin.x - 2 else pin.x + pin.w + 2, y))
            g.fill(Rectangle2D.Double(pin.edge - 3, y - 3, 6.0, 6.0))
            g.stroke = BasicStroke(1f)
            // Pin labels sit on the pale body, so onLight makes LABEL text dark.
            for (p in pin.parts) part(g, p, border, onLight = true)
        }
        // Only framed cards are drawn here.
        for (card in box.cards.filter { it.framed }) {
            val r = RoundRectangle2D.Double(card.x, card.y, card.w, card.h, 10.0, 10.0)
            g.color = CARD_FILL
            g.fill(r)
            // The grip is the card's top CARD_GRIP strip, intersected with the rounded card so its
            // top corners stay round. Three 3px dots are centred on it, 6px apart.
            val grip = Area(r).apply { intersect(Area(Rectangle2D.Double(card.x, card.y, card.w, BlockLayout.CARD_GRIP))) }
            g.color = GRIP
            g.fill(grip)
            g.color = CARD_BORDER
            for (k in -1..1) g.fill(Ellipse2D.Double(card.x + card.w / 2 + k * 6 - 1.5, card.y + BlockLayout.CARD_GRIP / 2 - 1.5, 3.0, 3.0))
            g.draw(r)
        }
    }

    /** A module's header: the hat and its rows, down to where the body starts. */
    private fun header(box: BlockLayout.Box): Shape {
        val top = box.y + BlockLayout.HAT
        val bottom = box.headerBottom
        // The header rectangle starts below the hat and reaches down to headerBottom, with a
        // height of at least 8. It then extends 6px further so it overlaps the body with no gap.
        val area = Area(RoundRectangle2D.Double(box.x, top, box.w, (bottom - top).coerceAtLeast(8.0) + 6, 8.0, 8.0))
        // The hat is an ellipse at the box top, at most 100 wide and 2×HAT tall. Its upper half
        // bulges above the rectangle, which starts HAT lower.
        area.add(Area(Ellipse2D.Double(box.x, box.y, min(box.w, 100.0), BlockLayout.HAT * 2)))
        return area
    }

    /** A block's shape: rounded, with a hat bump for hat kinds and a C-cut for each slot mouth. */
    private fun shape(box: BlockLayout.Box): Shape {
        val hat = box.block.kind.hat
        val top = box.y + if (hat) BlockLayout.HAT else 0.0
        // The height runs from the shifted top to the box bottom, so the hat's room is not counted
        // twice.
        val area = Area(RoundRectangle2D.Double(box.x, top, box.w, box.y + box.h - top, 8.0, 8.0))
        if (hat) area.add(Area(Ellipse2D.Double(box.x, box.y, min(box.w, 100.0), BlockLayout.HAT * 2)))
        for (row in box.rows) {
            val m = row.mouth ?: continue
            // Each cut reaches 8px past the block's right edge, so the cut's right corners fall
            // outside and the C opens to the right. Rows without a mouth are skipped.
            area.subtract(Area(RoundRectangle2D.Double(m.x, m.y, box.x + box.w - m.x + 8, m.h, 8.0, 8.0)))
        }
        return area
    }

    /**
     * A module's outline joins the header with a rectangle at the body's y and height, but across
     * the full box width. paint uses it for the highlight and shadow uses it for the silhouette.
     */
    private fun outline(box: BlockLayout.Box): Shape =
        if (box.body != null) Area(header(box)).apply { add(Area(RoundRectangle2D.Double(box.x, box.body.y, box.w, box.body.height, 12.0, 12.0))) }
        else shape(box)

    // ---- parts ----

    private fun part(g: Graphics2D, p: BlockLayout.Part, border: Color, onLight: Boolean) {
        // The corner size is the part's height capped at 22. Short parts get fully round ends, and
        // taller multi-line parts keep 22px corners.
        val pill = RoundRectangle2D.Double(p.x, p.y, p.w, p.h, min(p.h, 22.0), min(p.h, 22.0))
        // Kinds that set no ink draw their text in white.
        var ink = TEXT
        when (p.kind) {
            BlockLayout.PartKind.LABEL -> ink = if (onLight) DARK_TEXT else TEXT
            BlockLayout.PartKind.INPUT -> {
                g.color = Color.WHITE; g.fill(pill)
                g.color = border; g.draw(pill)
                ink = DARK_TEXT
            }
            BlockLayout.PartKind.DROPDOWN -> {
                g.color = border; g.fill(pill)
                g.color = shade(border, 0.85); g.draw(pill)
            }
            BlockLayout.PartKind.VARIABLE -> {
                val (fill, edge) = colors(Category.VARIABLES)
                g.color = fill; g.fill(pill)
                g.color = edge; g.draw(pill)
            }
            BlockLayout.PartKind.REPORTER -> {
                g.color = Color(255, 255, 255, 60); g.fill(pill)
                g.color = border; g.draw(pill)
            }
            BlockLayout.PartKind.BOOLEAN -> {
                val hex = hexagon(p.x, p.y, p.w, p.h)
                g.color = Color(255, 255, 255, 60); g.fill(hex)
                g.color = border; g.draw(hex)
            }
            // A BADGE returns early, so it gets no dropdown arrow, no width tag and no nested
            // parts.
            BlockLayout.PartKind.BADGE -> {
                val tag = RoundRectangle2D.Double(p.x, p.y, p.w, p.h, p.h, p.h)
                g.color = if (onLight) border else shade(border, 0.8); g.fill(tag)
                g.color = TEXT
                g.font = SMALL_FONT
                g.drawString(p.text, (p.x + 6).toFloat(), baseline(g, p.y, p.h))
                g.font = FONT
                return
            }
            BlockLayout.PartKind.BUTTON -> {
                g.color = if (onLight) border else Color(255, 255, 255, 160)
                g.draw(pill)
                ink = if (onLight) border else TEXT
            }
        }
        // A single line is centred by baseline. With several lines, the first baseline is at top +
        // 3 + ascent and each next one is one LINE lower.
        if (p.text.isNotEmpty()) {
            g.color = ink
            g.font = FONT
            val lines = p.text.lines()
            val pad = padding(p)
            if (lines.size == 1) {
                g.drawString(p.text, (p.x + pad).toFloat(), baseline(g, p.y, p.h))
            } else {
                val ascent = g.fontMetrics.ascent
                lines.forEachIndexed { k, line ->
                    g.drawString(line, (p.x + pad).toFloat(), (p.y + 3 + k * BlockLayout.LINE + ascent).toFloat())
                }
            }
        }
        // The arrow's right end sits 9px in from the part's right edge.
        if (p.kind == BlockLayout.PartKind.DROPDOWN) {
            g.color = ink
            val arrow = "▾"
            g.drawString(arrow, (p.x + p.w - 9 - g.fontMetrics.stringWidth(arrow)).toFloat(), baseline(g, p.y, p.h))
        }
        // The width tag and the nested parts are drawn last, on top of the part's own text.
        p.badge?.let { badge(g, p, it, border) }
        for (c in p.children) part(g, c, border, onLight)
    }

    /** A width tag at a part's right end, where the canvas hit-tests it. */
    private fun badge(g: Graphics2D, p: BlockLayout.Part, text: String, border: Color) {
        // The tag width is the base-font width scaled by SMALL, plus 8 (4px of padding each side).
        val fm = g.getFontMetrics(FONT)
        val w = fm.stringWidth(text) * BlockLayout.SMALL + 8
        // Dropdowns keep the tag 9px plus the arrow's width from the right end, so the tag sits
        // left of the arrow. Other parts use TAG_END.
        val end = if (p.kind == BlockLayout.PartKind.DROPDOWN) 9 + fm.stringWidth(BlockLayout.ARROW).toDouble() else BlockLayout.TAG_END
        val x = p.x + p.w - end - w
        // The tag is at most 16 tall and 4 shorter than a short part, and is centred vertically in
        // the part.
        val h = min(16.0, p.h - 4)
        val tag = RoundRectangle2D.Double(x, p.y + (p.h - h) / 2, w, h, h, h)
        g.color = shade(border, 0.7)
        g.fill(tag)
        g.color = TEXT
        g.font = SMALL_FONT
        g.drawString(text, (x + 4).toFloat(), baseline(g, p.y, p.h))
        g.font = FONT
    }

    /** The left padding [BlockLayout] gave a part's text. */
    private fun padding(p: BlockLayout.Part) = when (p.kind) {
        // These pads must match the ones the layout reserved, or text drifts inside its pill. A
        // multi-line input uses 6 instead of 9.
        BlockLayout.PartKind.LABEL -> 0.0
        BlockLayout.PartKind.BADGE -> 6.0
        BlockLayout.PartKind.BUTTON -> 8.0
        BlockLayout.PartKind.INPUT -> if (p.text.lines().size == 1) 9.0 else 6.0
        else -> 9.0
    }

    private fun hexagon(x: Double, y: Double, w: Double, h: Double): Path2D = Path2D.Double().apply {
        // The point depth is half the height, capped at half the width so the two points cannot
        // cross. For example, w=30 and h=40 give c=15.
        val c = min(h / 2, w / 2)
        moveTo(x, y + h / 2)
        lineTo(x + c, y)
        lineTo(x + w - c, y)
        lineTo(x + w, y + h / 2)
        lineTo(x + w - c, y + h)
        lineTo(x + c, y + h)
        closePath()
    }

    private fun marker(g: Graphics2D, box: BlockLayout.Box, issues: List<Issue>) {
        val c = markerCenter(box)
        // A single error among the issues makes the marker red. Otherwise it is amber.
        g.color = if (issues.any { it.error }) ERROR else WARNING
        g.fill(Ellipse2D.Double(c.x - 8, c.y - 8, 16.0, 16.0))
        g.color = Color.WHITE
        g.stroke = BasicStroke(1.5f)
        g.draw(Ellipse2D.Double(c.x - 8, c.y - 8, 16.0, 16.0))
        g.font = FONT.deriveFont(Font.BOLD)
        val fm = g.fontMetrics
        // The "!" is centred horizontally by half its width and vertically by (ascent −
        // descent)/2, the same centring baseline uses.
        g.drawString("!", (c.x - fm.stringWidth("!") / 2.0).toFloat(), (c.y + (fm.ascent - fm.descent) / 2.0).toFloat())
        g.font = FONT
    }

    private fun baseline(g: Graphics2D, y: Double, h: Double): Float {
        val fm = g.fontMetrics
        // The baseline is y + (h + ascent − descent)/2. For example, h=24, ascent 12 and descent 3
        // give y + 16.5.
        return (y + (h + fm.ascent - fm.descent) / 2).toFloat()
    }

    /**
     * Every channel is scaled by f and alpha is kept. Factors below 1 darken, toInt truncates, and
     * the result is clamped to 0..255.
     */
    private fun shade(c: Color, f: Double) =
        Color((c.red * f).toInt().coerceIn(0, 255), (c.green * f).toInt().coerceIn(0, 255), (c.blue * f).toInt().coerceIn(0, 255), c.alpha)

    /** [a] moved [f] of the way towards [b]. */
    private fun mix(a: Color, b: Color, f: Double) = Color(
        (a.red + (b.red - a.red) * f).toInt(), (a.green + (b.green - a.green) * f).toInt(), (a.blue + (b.blue - a.blue) * f).toInt(),
    )
}
