/*
 * Swing component that lays out palette templates as scaled blocks under clickable category
 * headers and hands template drags over to the canvas. update() fetches templates only when the
 * names change, and rebuild() then computes the block boxes, header rows and preferred size that
 * paintComponent and the mouse handlers share. Mouse coordinates are divided by SCALE into the
 * same logical units the layout uses. Collapsed categories are persisted as a comma-separated
 * string in PropertiesComponent.
 */
package cysara.blocks

import com.intellij.ide.util.PropertiesComponent
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import javax.swing.JComponent
import javax.swing.SwingUtilities
import cysara.CysaraBundle

/** Color-coded source of block templates grouped under collapsible category headers. */
class BlockPaletteView(private val canvas: BlockCanvas) : JComponent() {

    /**
     * Last names passed to update; null at first, so the first update always rebuilds.
     */
    private var signals: Pair<List<String>, List<String>>? = null
    private var templates: List<BlockPalette.Template> = emptyList()
    // Laid-out position of each template so a palette grab can spawn it.
    private var items: List<Pair<BlockPalette.Template, BlockLayout.Box>> = emptyList()

    /** Category header positions (logical y) in display order, for collapse hit-testing. */
    private var headers: List<Pair<Category, Double>> = emptyList()
    /**
     * Restores collapsed categories from storage; names that match no Category entry are dropped,
     * and a missing value gives an empty set.
     */
    private val collapsed = mutableSetOf<Category>().apply {
        val stored = PropertiesComponent.getInstance().getValue(COLLAPSED_KEY).orEmpty()
        stored.split(',').mapNotNull { name -> Category.entries.firstOrNull { it.name == name } }.forEach(::add)
    }

    /** When set, dim this list as the trash target. */
    var trash = false
        set(value) {
            // Repaints only when the flag actually changes.
            if (field != value) {
                field = value
                repaint()
            }
        }

    init {
        val mouse = object : MouseAdapter() {
            private var dragging = false

            override fun mousePressed(e: MouseEvent) {
                // Converts pixels to logical units, e.g. e.x = 85 with SCALE 0.85 becomes x = 100.
                val w = Point2D.Double(e.x / SCALE, e.y / SCALE)
                // A header click toggles that category and returns before template hit-testing, so
                // it never starts a drag.
                headerAt(w)?.let {
                    toggle(it)
                    return
                }
                // items holds only templates of open categories, so collapsed blocks cannot be
                // grabbed. The grab offset inside the box goes to the canvas.
                val hit = items.firstOrNull { it.second.contains(w) } ?: return
                val (template, box) = hit
                canvas.startTemplateDrag(template, box, Point2D.Double(w.x - box.x, w.y - box.y))
                dragging = true
            }

            override fun mouseDragged(e: MouseEvent) {
                if (!dragging) return
                // Converts to canvas coordinates and passes null while the canvas is not showing.
                val p = SwingUtilities.convertPoint(this@BlockPaletteView, e.point, canvas)
                canvas.templateDragTo(if (canvas.isShowing) p else null)
            }

            override fun mouseReleased(e: MouseEvent) {
                // Only a release that follows a press on a template ends a drag.
                if (!dragging) return
                dragging = false
                canvas.templateDrop()
            }

            override fun mouseMoved(e: MouseEvent) {
                cursor = if (headerAt(Point2D.Double(e.x / SCALE, e.y / SCALE)) != null) {
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                } else {
                    Cursor.getDefaultCursor()
                }
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        // A non-null tooltip text registers the component with Swing's tooltip manager, so
        // getToolTipText(MouseEvent) is consulted per position.
        toolTipText = ""
    }

    /**
     * A header row covers logical y from its start up to, but not including, start + HEADER.
     */
    private fun headerAt(w: Point2D): Category? =
        headers.firstOrNull { w.y >= it.second && w.y < it.second + HEADER }?.first

    private fun toggle(category: Category) {
        // add returns false if the category was already collapsed, in which case it is removed;
        // this toggles membership. An empty set is stored as null rather than as an empty string.
        if (!collapsed.add(category)) collapsed.remove(category)
        PropertiesComponent.getInstance().setValue(
            COLLAPSED_KEY,
            collapsed.joinToString(",") { it.name }.ifEmpty { null },
        )
        rebuild()
    }

    override fun getToolTipText(event: MouseEvent): String? {
        val category = headerAt(Point2D.Double(event.x / SCALE, event.y / SCALE)) ?: return null
        val key = if (category in collapsed) "blocks.palette.expand" else "blocks.palette.collapse"
        return CysaraBundle.message(key)
    }

    /** Rebuild the palette for the given signal and variable names. */
    fun update(names: List<String>, variables: List<String>) {
        // Pair equality compares the lists by content, so identical names skip the rebuild.
        if (names to variables == signals) return
        signals = names to variables
        templates = BlockPalette.templates(names, variables)
        rebuild()
    }

    private fun rebuild() {
        val measure = BlockPainter.measurer(this)
        val layout = BlockLayout(measure, BlockPainter::label)
        val laidOut = mutableListOf<Pair<BlockPalette.Template, BlockLayout.Box>>()
        val rows = mutableListOf<Pair<Category, Double>>()
        // Logical layout: each header adds 26, each open template adds its height + 12, and each
        // category adds 6. For example, two 30-high blocks start at 10: the header is at 10, the
        // boxes at 36 and 78, and y ends at 126.
        var y = 10.0
        var maxWidth = 0.0
        for ((category, list) in templates.groupBy { it.category }) {
            rows.add(category to y)
            y += HEADER
            val open = category !in collapsed
            for (t in list) {
                // Only the first parsed block is used, and a template that parses to nothing is
                // skipped.
                val block = BlockParser.fragment(t.text, t.context).firstOrNull() ?: continue
                val box = layout.box(block, x = 12.0, y = y)
                // Width includes collapsed templates, so collapsing never narrows the palette.
                maxWidth = maxOf(maxWidth, box.x + box.w)
                if (open) {
                    laidOut.add(t to box)
                    y += box.h + 12
                }
            }
            y += 6
        }
        items = laidOut
        headers = rows
        // Converts to device pixels with a 16-unit right margin.
        preferredSize = Dimension(((maxWidth + 16) * SCALE).toInt(), (y * SCALE).toInt())
        revalidate()
        repaint()
    }

    override fun paintComponent(graphics: Graphics) {
        // A copy is used so setup and scaling do not leak into the caller's Graphics.
        val g = graphics.create() as Graphics2D
        g.color = BlockPainter.BACKGROUND
        g.fillRect(0, 0, width, height)
        BlockPainter.setup(g)
        g.scale(SCALE, SCALE)

        for ((category, rowY) in headers) {
            val open = category !in collapsed
            g.color = BlockPainter.HINT
            // The arrow is centered at rowY + 12 within the 26-high header row.
            g.fill(arrow(open, cx = 9.0, cy = rowY + 13 - 1))
            g.color = BlockPainter.colors(category).first
            g.fillOval(18, (rowY + 4).toInt(), 14, 14)
            g.color = BlockPainter.HINT
            val name = CysaraBundle.message("blocks.category.$category")
            g.drawString(name, 38f, (rowY + 16).toFloat())
            if (!open) {
                // This counts all templates in the category, including any that failed to parse.
                val count = templates.count { it.category == category }
                g.drawString("($count)", 38f + g.fontMetrics.stringWidth(name) + 6, (rowY + 16).toFloat())
            }
        }

        // Boxes are painted in logical coordinates under the scale.
        for ((_, box) in items) BlockPainter.paint(g, box)
        g.dispose()

        // Trash target: dim the whole palette and show the delete hint.
        if (trash) {
            // The overlay uses a fresh unscaled Graphics so it covers the full pixel size; the
            // hint is centered in the visible rectangle, not the whole component.
            val t = graphics.create() as Graphics2D
            BlockPainter.setup(t)
            t.color = Color(128, 128, 128, 90)
            t.fillRect(0, 0, width, height)
            t.color = BlockPainter.HINT
            val text = CysaraBundle.message("blocks.palette.delete")
            val visible = visibleRect
            t.drawString(text, visible.x + (visible.width - t.fontMetrics.stringWidth(text)) / 2, visible.y + visible.height / 2)
            t.dispose()
        }
    }

    /** Header arrow as a filled triangle: pointing down when open, right when collapsed. */
    private fun arrow(open: Boolean, cx: Double, cy: Double): Path2D.Double {
        val path = Path2D.Double()
        val r = ARROW
        // With r = 6 and cx = 9, the open arrow spans x 3 to 15 at cy - 3.6 with its tip at cy +
        // 4.8. The collapsed arrow points right to cx + 4.8.
        if (open) {
            path.moveTo(cx - r, cy - r * 0.6)
            path.lineTo(cx + r, cy - r * 0.6)
            path.lineTo(cx, cy + r * 0.8)
        } else {
            path.moveTo(cx - r * 0.6, cy - r)
            path.lineTo(cx - r * 0.6, cy + r)
            path.lineTo(cx + r * 0.8, cy)
        }
        path.closePath()
        return path
    }

    private companion object {
        /**
         * Everything in the palette is drawn at 85% of logical size.
         */
        private const val SCALE = 0.85

        /** Header row height, in logical pixels. */
        private const val HEADER = 26.0

        /** Arrow half-size. */
        private const val ARROW = 6.0

        /**
         * Storage key for the comma-separated collapsed category names.
         */
        private const val COLLAPSED_KEY = "cysara.blocks.palette.collapsed"
    }
}
