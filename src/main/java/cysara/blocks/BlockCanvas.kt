package cysara.blocks

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBTextField
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JViewport
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import cysara.CysaraBundle
import kotlin.jvm.internal.Ref

/** The canvas: lays out the parsed file and paints it, highlighting the
 *  block under the caret — the editor-to-diagram link. */
class BlockCanvas(
    private val onEdit: (BlockEdits.Op) -> Unit,
    private val navigateTo: (Int, Boolean) -> Unit,
) : JComponent() {
    // Set while a navigation started by this canvas runs, so that
    // highlight() does not scroll back at it.
    private var navigating = false

    init {
        isFocusable = true
        toolTipText = ""
        // Dragging near the viewport edge scrolls it while a drag runs.
        autoscrolls = true
    }

    private fun onNavigate(offset: Int, focusEditor: Boolean) {
        navigating = true
        try {
            navigateTo(offset, focusEditor)
        } finally {
            navigating = false
        }
    }

    var file: BlockFile? = null
        private set
    private var result: BlockLayout.Result? = null
    var zoom = 1.0
        set(value) { field = value.coerceIn(0.4, 3.0); relayout() }
    private var highlighted: Block? = null
    /** Blocks with diagnostics, drawn as markers with the messages in
     *  the tooltip. */
    private var issues: Map<Block, List<BlockPainter.Issue>> = emptyMap()
    /** Is a canvas point over the trash zone? Decides delete-on-drop
     *  and the lit indicator; by default never. */
    var overTrash: (Point) -> Boolean = { false }
    var onTrash: (Boolean) -> Unit = {}

    /** Parsed modules by module name, for expanding instances inline. */
    var modules: (String) -> BlockLayout.Child? = { null }
    /** Navigate into another module's file at the instantiation line. */
    var onOpen: (Any, Int) -> Unit = { _, _ -> }

    /** Instance labels expanded inline, by path. */
    private val expanded = mutableSetOf<String>()
    private var laidOutWidth = 0

    /** The diagram's visual configuration: per-card and per-module
     *  overrides (moves and resizes). */
    var placement: Placement = Placement()
        set(value) { field = value; relayout() }

    /** A placement gesture finished — persist the placement. */
    var onPlacement: (Placement) -> Unit = {}

    private class MoveCard(val key: String, val module: String, val grab: Point2D) : Gesture
    private class MoveModule(val key: String, val grab: Point2D) : Gesture
    private class Pan(val from: Point, val view: Point) : Gesture
    private class ResizeCard(
        val key: String,
        val module: String,
        val edges: Int,
        val start: Rectangle2D,
        val from: Point2D,
        val least: Pair<Double, Double>,
    ) : Gesture
    private class ResizeModule(
        val key: String,
        val edges: Int,
        val start: Rectangle2D,
        val top: Double,
        val from: Point2D,
        val least: Pair<Double, Double>,
    ) : Gesture

    /** A press-drag that moves or resizes cards and modules, or pans. */
    private sealed interface Gesture

    /** Whatever is being dragged: an existing block ([block]), or a
     *  palette template inserted on release ([template]). */
    private class Drag(
        val box: BlockLayout.Box,
        val block: Block?,
        val template: BlockPalette.Template?,
        val grab: Point2D,
    ) {
        var at: Point2D? = null
        var drop: BlockLayout.Drop? = null
        var trash = false
        val context get() = block?.context ?: template!!.context
    }

    private var drag: Drag? = null
    private var inline: JBTextField? = null

    /** The gesture a press would start once it becomes a drag, and the
     *  gesture running. */
    private var pending: Gesture? = null
    private var gesture: Gesture? = null
    private var press: Point? = null

    /** Mouse-down target, deferred until the gesture proves to be a
     *  drag; a click stays a click. */
    private var pressBox: BlockLayout.Box? = null

    /** Mouse handling: a press picks a gesture, a drag runs it, a
     *  release finishes it. */
    init {
        val h = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                if (e.isPopupTrigger) { menu(e); return }
                if (!SwingUtilities.isLeftMouseButton(e)) return
                press = e.point
                val p = world(e.point)
                val r = result ?: return
                val deep = r.boxAt(p)
                pending = handleAt(p)
                // Only a local, non-module block is dragged as a block.
                pressBox = deep.takeIf { pending == null && it != null &&
                    it.foreign == null && it.block.kind != BlockKind.MODULE }
                if (pending == null && pressBox == null) {
                    val card = r.cardAt(p)
                    pending = when {
                        card != null -> MoveCard(card.key, moduleOf(card)?.key ?: "", Point2D.Double(p.x - card.x, p.y - card.y))
                        deep?.block?.kind == BlockKind.MODULE
                            && deep.foreign == null && p.y < deep.headerBottom ->
                            MoveModule(deep.key ?: "", Point2D.Double(p.x - deep.x, p.y - deep.y))
                        else -> (parent as? JViewport)?.let { Pan(e.locationOnScreen, it.viewPosition) }
                    }
                }
            }

            override fun mouseDragged(e: MouseEvent) {
                val p0 = press ?: return
                // A press turns into a drag only after it moves more than 4 screen pixels, so a
                // small jitter during a click still counts as a click. Once a drag or gesture has
                // started, it is never re-chosen mid-drag.
                if (drag == null && gesture == null && p0.distance(e.point) > 4) {
                    pressBox?.let { box ->
                        val p = world(p0)
                        drag = Drag(box, box.block, null,
                            Point2D.Double(p.x - box.x, p.y - box.y))
                    } ?: run {
                        // The gesture is taken from pending, which can be null (a press with no
                        // viewport parent), and then the drag does nothing until release.
                        gesture = pending
                        // Before a card moves or resizes, its siblings are
                        // stored at their current positions.
                        (gesture as? MoveCard)?.let { pin(it.module) }
                        (gesture as? ResizeCard)?.let { pin(it.module) }
                    }
                }
                if (drag != null) dragTo(e.point)
                gesture?.let { perform(it, e) }
            }

            override fun mouseReleased(e: MouseEvent) {
                // On platforms where release is the popup trigger, any half-started press state is
                // cleared before the menu opens.
                if (e.isPopupTrigger) { reset(); menu(e); return }
                val g = gesture
                when {
                    drag != null -> finishDrag()
                    // Only moves and resizes are persisted; a pan changes the viewport but not the
                    // placement.
                    g != null -> if (g !is Pan) onPlacement(placement)
                    // The click fires only when neither a drag nor a gesture started, so after a
                    // drag the release does not also select or navigate.
                    press != null && SwingUtilities.isLeftMouseButton(e) -> click(e)
                }
                reset()
            }

            override fun mouseMoved(e: MouseEvent) {
                val p = world(e.point)
                val r = result ?: return
                cursor = Cursor.getPredefinedCursor(when (val h = handleAt(p)) {
                    is ResizeCard -> resizeCursor(h.edges)
                    is ResizeModule -> resizeCursor(h.edges)
                    else -> {
                        val deep = r.boxAt(p)
                        val onBlock = deep != null && deep.block.kind != BlockKind.MODULE
                        val moveHere = !onBlock && (r.cardAt(p) != null ||
                            (deep?.block?.kind == BlockKind.MODULE && deep.foreign == null
                                && p.y < deep.headerBottom))
                        if (moveHere) Cursor.MOVE_CURSOR else Cursor.DEFAULT_CURSOR
                    }
                })
            }

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                if (e.isControlDown || e.isMetaDown) {
                    zoom *= if (e.preciseWheelRotation < 0) 1.1 else 1 / 1.1
                } else {
                    // A plain wheel scrolls: let the surrounding scroll
                    // pane take it rather than swallowing it.
                    parent?.let {
                        it.dispatchEvent(SwingUtilities.convertMouseEvent(this@BlockCanvas, e, it))
                    }
                }
            }

            private fun reset() {
                press = null; pressBox = null; pending = null; gesture = null
            }
        }
        addMouseListener(h)
        addMouseMotionListener(h)
        addMouseWheelListener(h)
        addKeyListener(object : KeyAdapter() {
            // Keys act on the selection: Delete/Backspace removes
            // the selected block.
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_DELETE || e.keyCode == KeyEvent.VK_BACK_SPACE) {
                    highlighted?.let { onEdit(BlockEdits.Delete(it)) }
                }
            }
        })
    }

    fun getIssues() = issues

    /** Layout width: the viewport's width (at least 400), less a margin. */
    private fun wrapWidth(): Int {
        val vp = parent as? JViewport
        // For example, an extent of 300 px is raised to 400, giving a layout width of 368.
        return (if (vp != null && vp.extentSize != null) vp.extentSize.width else width)
            .coerceAtLeast(400) - 32
    }

    override fun addNotify() {
        super.addNotify()
        (parent as? JViewport)?.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // Only a width change of more than 24 px relays out, so small resize jitter does
                // not reflow the whole diagram.
                if (kotlin.math.abs(wrapWidth() - laidOutWidth) > 24) relayout()
            }
        })
    }

    /** Store the current position of every framed card in the module
     *  that has no stored frame yet. */
    private fun pin(module: String) {
        val m = moduleBox(module) ?: return
        val origin = m.body ?: return
        var p = placement
        // The filter checks against the placement as it was on entry, while p collects the new
        // frames; a card that already has a stored frame keeps it unchanged.
        for (c in m.cards.filter { it.framed && it.key !in placement.cards }) {
            // Frames are stored relative to the module: x from the module's left edge, y from the
            // top of its body below the header. perform writes frames in the same way.
            p = p.withCard(c.key, Placement.Frame(c.x - m.x, c.y - origin.y))
        }
        // The identity check skips the assignment, and so the relayout its setter triggers, when
        // no card was added.
        if (p !== placement) placement = p
    }

    private fun moduleOf(card: BlockLayout.Card) =
        result?.modules?.firstOrNull { m -> m.cards.any { it === card } }

    private fun moduleBox(key: String) =
        result?.modules?.firstOrNull { it.key == key }

    /** The resize gesture at a point: a framed card's edge first, else
     *  an edge of a module's body other than the top. */
    private fun handleAt(p: Point2D): Gesture? {
        val r = result ?: return null
        // HANDLE is in screen pixels; dividing by zoom gives world units. At zoom 2.0 the 5 px
        // tolerance becomes 2.5 world units.
        val t = HANDLE / zoom
        // Modules and cards are searched in reverse, so the one painted last, which sits on top,
        // wins where edges overlap.
        for (m in r.modules.asReversed()) {
            for (c in m.cards.asReversed().filter { it.framed }) {
                val e = edges(c.bounds, p, t)
                if (e != 0) return ResizeCard(c.key, m.key ?: "", e, c.bounds, p, c.contentW to c.contentH)
            }
        }
        // Bottom/side edges only: the header owns the top.
        for (m in r.modules.asReversed()) {
            val b = m.body ?: continue
            // The N bit is masked off, so a point near the body's top can only grab side or bottom
            // edges.
            val e = edges(b, p, t) and N.inv()
            // When the module has no minBody, its current body size is the minimum, so the module
            // can grow but never shrink below it.
            if (e != 0) return ResizeModule(m.key ?: "", e, b, m.y, p, m.minBody ?: (b.width to b.height))
        }
        return null
    }

    private fun edges(r: Rectangle2D, p: Point2D, t: Double): Int {
        // Which edges lie within t of the point; none when the point is
        // outside the rectangle grown by t.
        if (p.x < r.x - t || p.x > r.maxX + t || p.y < r.y - t || p.y > r.maxY + t) return 0
        var e = 0
        if (abs(p.x - r.x) <= t) e = e or W
        if (abs(p.x - r.maxX) <= t) e = e or E
        if (abs(p.y - r.y) <= t) e = e or N
        if (abs(p.y - r.maxY) <= t) e = e or S
        return e
    }

    /**
     * Opposite-edge combinations cannot arise with a rectangle wider than 2t; any unlisted mask,
     * such as S alone, falls to the south cursor.
     */
    private fun resizeCursor(edges: Int): Int = when (edges) {
        W -> Cursor.W_RESIZE_CURSOR
        E -> Cursor.E_RESIZE_CURSOR
        N -> Cursor.N_RESIZE_CURSOR
        N or W -> Cursor.NW_RESIZE_CURSOR
        N or E -> Cursor.NE_RESIZE_CURSOR
        S or W -> Cursor.SW_RESIZE_CURSOR
        S or E -> Cursor.SE_RESIZE_CURSOR
        else -> Cursor.S_RESIZE_CURSOR
    }

    /** Start bounds moved along the grabbed edges, clamped so they never
     *  shrink below [least]. */
    private fun resized(start: Rectangle2D, edges: Int, dx: Double, dy: Double,
        least: Pair<Double, Double>): Rectangle2D {
        var x0 = start.x; var x1 = start.maxX
        var y0 = start.y; var y1 = start.maxY
        // The min/max clamps keep the size at least least on each axis. For example, a width of
        // 100 with least 40 and dx = +80 on W gives x0 = x1 - 40, not a flipped rectangle.
        if (edges and W != 0) x0 = min(x0 + dx, x1 - least.first)
        if (edges and E != 0) x1 = max(x1 + dx, x0 + least.first)
        if (edges and N != 0) y0 = min(y0 + dy, y1 - least.second)
        if (edges and S != 0) y1 = max(y1 + dy, y0 + least.second)
        return Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0)
    }

    private fun perform(g: Gesture, e: MouseEvent) {
        val p = world(e.point)
        when (g) {
            is Pan -> {
                val vp = parent as? JViewport ?: return
                // The target follows the screen-space delta from the press, so panning stays
                // steady while the view scrolls under the pointer. The result is clamped to the
                // scrollable range.
                val target = Point(
                    g.view.x - (e.locationOnScreen.x - g.from.x),
                    g.view.y - (e.locationOnScreen.y - g.from.y),
                )
                val max = Point(
                    max(0, width - vp.extentSize.width),
                    max(0, height - vp.extentSize.height),
                )
                vp.viewPosition = Point(
                    target.x.coerceIn(0, max.x), target.y.coerceIn(0, max.y))
                return
            }
            is MoveCard -> {
                val m = moduleBox(g.module) ?: return
                val origin = m.body ?: return
                val old = placement.cards[g.key]
                placement = placement.withCard(g.key, Placement.Frame(
                    max(4.0, p.x - g.grab.x - m.x), max(4.0, p.y - g.grab.y - origin.y),
                    old?.w ?: 0.0, old?.h ?: 0.0))
            }
            is MoveModule -> {
                val old = placement.modules[g.key]
                placement = placement.withModule(g.key, Placement.Frame(
                    max(0.0, p.x - g.grab.x), max(0.0, p.y - g.grab.y),
                    old?.w ?: 0.0, old?.h ?: 0.0))
            }
            is ResizeCard -> {
                val m = moduleBox(g.module) ?: return
                val origin = m.body ?: return
                val r = resized(g.start, g.edges, p.x - g.from.x, p.y - g.from.y, g.least)
                placement = placement.withCard(g.key, Placement.Frame(
                    max(4.0, r.x - m.x), max(4.0, r.y - origin.y),
                    r.width, r.height))
            }
            is ResizeModule -> {
                val r = resized(g.start, g.edges, p.x - g.from.x, p.y - g.from.y, g.least)
                // The top edge never moves, so the header stays where the
                // layout put it.
                placement = placement.withModule(g.key, Placement.Frame(
                    max(0.0, r.x), g.top, r.width, r.height))
            }
        }
        // Follow the drag when it reaches the viewport edge.
        scrollRectToVisible(Rectangle(e.x - 16, e.y - 16, 32, 32))
    }

    /** Zoom to fill a region (world coordinates), centered, at most
     *  [most]. */
    fun zoomTo(r: Rectangle2D, most: Double = 2.0) {
        val vp = parent as? JViewport ?: return
        val ext = vp.extentSize
        // A zero-width viewport (not yet shown) or an empty region would divide by zero below, so
        // the call is skipped. A zero height is not checked.
        if (ext.width <= 0 || r.width <= 0) return
        val margin = 24.0
        zoom = min((ext.width - 2 * margin) / r.width,
            (ext.height - 2 * margin) / r.height).coerceAtMost(most)
        // The zoom setter relays out and changes preferredSize; validating first makes viewSize
        // reflect the new size before the position is clamped to it.
        vp.validate()
        val view = vp.viewSize
        // The region centre is scaled to screen pixels, then offset by half the extent. For
        // example, centre 500 at zoom 1.2 with an 800 px extent gives 600 − 400 = 200.
        val cx = (r.centerX * zoom - ext.width / 2.0).toInt()
        val cy = (r.centerY * zoom - ext.height / 2.0).toInt()
        vp.viewPosition = Point(cx.coerceIn(0, max(0, view.width - ext.width)),
            cy.coerceIn(0, max(0, view.height - ext.height)))
    }

    /** Frame the whole design in the viewport. */
    fun fit() {
        val d = result?.extent() ?: return
        zoomTo(d, 1.5)
    }

    /** Drop the diagram back to the generated layout and refit. */
    fun resetPlacement() {
        placement = Placement()
        onPlacement(placement)
        fit()
    }

    fun update(f: BlockFile) {
        // The inline editor is dropped without committing: its source range refers to the previous
        // text.
        cancelInline()
        file = f
        highlighted = null
        // Issues from before the change no longer apply.
        setIssues(emptyMap())
        relayout()
    }

    fun setIssues(value: Map<Block, List<BlockPainter.Issue>>) {
        issues = value
        repaint()
    }

    private fun relayout() {
        val f = file ?: return
        laidOutWidth = wrapWidth()
        val r = BlockLayout(BlockPainter.measurer(this), RelayoutLabelReference(BlockPainter),
            laidOutWidth.toDouble(), modules, expanded.toSet(), placement).layout(f)
        result = r
        preferredSize = Dimension((r.width * zoom).toInt(), (r.height * zoom).toInt())
        // Preferred size is what a scroll pane scrolls over.
        revalidate()
        repaint()
    }

    /** Link from the editor: highlight the block under the caret and
     *  scroll it into view. */
    fun highlight(block: Block?, scroll: Boolean) {
        highlighted = block
        repaint()
        // No scrolling while dragging, nor during a navigation this
        // canvas started.
        if (scroll && block != null && drag == null && !navigating) {
            val box = result?.boxOf(block) ?: return
            scrollRectToVisible(Rectangle((box.x * zoom).toInt(), (box.y * zoom).toInt(),
                (box.w * zoom).toInt(), min(box.h, 80.0).times(zoom).toInt()))
        }
    }

    private fun world(p: Point) = Point2D.Double(p.x / zoom, p.y / zoom)

    /** A palette template was dragged onto the canvas: show its ghost
     *  and shadow until the drop. */
    fun startTemplateDrag(template: BlockPalette.Template, box: BlockLayout.Box, grab: Point2D) {
        drag = Drag(box, null, template, grab)
    }

    fun templateDragTo(p: Point?) {
        val d = drag ?: return
        // Off the canvas (or still over the palette): drop the indicators
        // but keep the drag — moving back over the canvas resumes it.
        if (p == null || !visibleRect.contains(p)) { d.at = null; d.drop = null; repaint(); return }
        dragTo(p)
    }

    /** Finish a palette drag where it was dropped. */
    fun templateDrop() { if (drag != null) finishDrag() }

    private fun dragTo(p: Point) {
        val d = drag ?: return
        val f = file ?: return
        val m = world(p)
        val at = Point2D.Double(m.x - d.grab.x, m.y - d.grab.y)
        d.at = at
        // Over the trash zone a block-drag drops in the trash: no slot
        // snapping, and the drop removes the block on release.
        d.trash = d.block != null && overTrash(p)
        onTrash(d.trash)
        // The predicate only filters moves of existing blocks through canDrop; a palette template
        // (block == null) may snap to any slot that dropNear offers within REACH.
        d.drop = if (d.trash) null else result?.dropNear(at, d.context, REACH) {
            d.block == null || BlockEdits.canDrop(f, d.block, it.slot, it.index)
        }
        // Follow the drag toward the viewport edge.
        scrollRectToVisible(Rectangle(p.x - 16, p.y - 16, 32, 32))
        repaint()
    }

    private fun finishDrag() {
        val d = drag ?: return
        // drag is cleared before onEdit, so highlights that onEdit triggers are not suppressed by
        // the drag == null check.
        drag = null
        onTrash(false)
        repaint()
        val drop = d.drop
        when {
            d.trash && d.block != null -> onEdit(BlockEdits.Delete(d.block))
            // A release with no snap target (drop null) leaves the source unchanged.
            drop != null && d.at != null -> if (d.block != null) {
                onEdit(BlockEdits.Move(d.block, drop.slot, drop.index))
            } else {
                val t = d.template!!
                onEdit(BlockEdits.Insert(t.text, t.context, drop.slot, drop.index))
            }
        }
    }

    private fun click(e: MouseEvent) {
        val r = result ?: return
        val p = world(e.point)
        val box = r.boxAt(p) ?: return
        val part = r.partAt(p)
        // The expand chevron unfolds the child's block inline.
        part?.toggle?.let {
            // If add fails, the label was already expanded: collapsing removes it and every nested
            // path under it ("a/b", "a/b/c" for "a"), so reopening the parent does not also reopen
            // its children.
            if (!expanded.add(it)) expanded.removeAll { k -> k == it || k.startsWith("$it/") }
            relayout()
            return
        }
        // Foreign instances have no source to show inline: open the
        // module and jump to the instantiation.
        box.foreign?.let { onOpen(it, box.block.range.startOffset); return }
        // A double-click on a card zooms to the card, on a module's
        // header to the module (cards first).
        if (e.clickCount >= 2 && part == null) {
            (r.cardAt(p)?.takeIf { box.block.kind == BlockKind.MODULE })?.let {
                zoomTo(it.bounds); return
            }
            if (box.block.kind == BlockKind.MODULE && p.y < box.headerBottom) {
                zoomTo(box.bounds); return
            }
            // Nothing framed to zoom to: a double-click anywhere on the
            // module frames the whole diagram.
            if (box.block.kind == BlockKind.MODULE) { fit(); return }
        }
        if (part?.kind == BlockLayout.PartKind.BUTTON && part.button != null) {
            addParameter(part, part.button)
        } else if (part?.declaration != null
            && (part.kind == BlockLayout.PartKind.BADGE || onTag(part, p))) {
            editWidth(box.block, part, part.declaration)
        } else if (part?.kind == BlockLayout.PartKind.DROPDOWN && part.field != null) {
            // The editor moves to the block first, then the chooser opens, so its popup is not
            // covered by a later navigation.
            onNavigate(box.block.range.startOffset, false) // editor follows the selection
            choose(box.block, part, e.point)
        } else if (e.clickCount >= 2 && part?.range != null) {
            editInline(part) // edit in place, do not navigate away
        } else if (e.clickCount >= 2) {
            // Double-click outside any editable part opens the editor
            // at the block.
            onNavigate(box.block.range.startOffset, true)
        } else {
            onNavigate(box.block.range.startOffset, false) // select only: the editor must not steal focus
        }
    }

    /** Right-click menu for actions that do not belong on the single
     *  left click: navigate to source, delete the block. */
    private fun menu(e: MouseEvent) {
        val p = world(e.point)
        val box = result?.boxAt(p) ?: return
        box.foreign?.let { onOpen(it, box.block.range.startOffset); return }
        onNavigate(box.block.range.startOffset, false)
        JPopupMenu().apply {
            add(JMenuItem(CysaraBundle.message("blocks.menu.navigate")).also {
                it.addActionListener { onNavigate(box.block.range.startOffset, true) }
            })
            add(JMenuItem(CysaraBundle.message("blocks.menu.delete")).also {
                it.addActionListener { onEdit(BlockEdits.Delete(box.block)) }
            })
        }.show(this, e.x, e.y)
    }

    /** A dropdown was clicked: pick from choices suited to its field —
     *  an edge, or a nearby signal, or other text typed in place. */
    private fun choose(block: Block, part: BlockLayout.Part, at: Point) {
        val field = part.field ?: return
        val f = file ?: return
        val other = CysaraBundle.message("blocks.menu.other")
        val choices = if (field.kind == FieldKind.EDGE)
            listOf("posedge", "negedge").map { BlockPainter.label(Label("edge.$it")) to it }
        else {
            // In a block with assignments the first field is the assigned
            // one and takes variables; otherwise signals.
            val inBody = block.rows.any { (it.segments.firstOrNull() as? Label)?.key?.startsWith("set.") == true }
            // The identity check compares against the first field object, not an equal value.
            val assigned = inBody && part.field === block.fields.first()
            f.signalsNear(block, if (assigned) BlockFile.VARIABLE_LABELS else BlockFile.SIGNAL_LABELS)
                .map { it to it } + (other to null)
        }
        JBPopupFactory.getInstance().createPopupChooserBuilder(choices.map { it.first })
            .setItemChosenCallback { label ->
                val value = choices.first { it.first == label }.second
                if (value == null) editInline(part)
                else onEdit(BlockEdits.SetField(field.range, value))
            }.createPopup()
            .show(RelativePoint(this, Point(at.x, (part.y * zoom + part.h * zoom).toInt())))
    }

    /** Whether a point is on the part's badge tag, measured from its
     *  text at 10/12 size and, for a dropdown, the arrow after it. */
    private fun onTag(part: BlockLayout.Part, p: Point2D): Boolean {
        val badge = part.badge ?: return false
        val m = BlockPainter.measurer(this)
        // The tag width is the badge text scaled to 10/12 of the measured size plus 8 of padding.
        // The end adds room for a dropdown arrow when there is one.
        val end = if (part.kind == BlockLayout.PartKind.DROPDOWN) 9 + m(BlockLayout.ARROW) else BlockLayout.TAG_END
        return part.onTag(p, m(badge) * BlockLayout.SMALL + 8, end)
    }

    /** Prompt for a signal's declared width in place. */
    private fun editWidth(block: Block, part: BlockLayout.Part, declaration: Declaration) {
        val f = file ?: return
        val current = f.signals(block).values
            .firstOrNull { it.declaration == declaration }?.width
        prompt(part, BlockEdits.widthText(f.text, declaration, current)) {
            onEdit(BlockEdits.SetWidth(declaration, it))
        }
    }

    /** Prompt for a new parameter, suggesting a free name with the
     *  value 8. */
    private fun addParameter(part: BlockLayout.Part, button: Button) {
        val f = file
        val taken = if (f != null)
            // The names counted as taken are the signals visible to the block that owns this part;
            // with no owning box, the file-level set for a null block is used.
            f.signals(result?.all?.firstOrNull { b -> b.parts.any { it === part } }?.block)
                ?.keys ?: emptySet()
        else emptySet()
        // Pick the first free name rather than asking: N, then N2, …
        val suggested = generateSequence(1) { it + 1 }
            .map { if (it == 1) "N" else "N$it" }
            .first { it !in taken }
        prompt(part, "$suggested = 8") { onEdit(BlockEdits.AddParameter(button.header, it)) }
    }

    /** Edit a part's source text in place; text with a line break is
     *  opened in the editor instead. */
    private fun editInline(part: BlockLayout.Part) {
        val f = file ?: return
        val range = part.range ?: return
        val original = range.substring(f.text)
        // Single-line text field only: multi-line source goes to the editor, with focus.
        if (original.contains('\n')) { onNavigate(range.startOffset, true); return }
        prompt(part, original) { onEdit(BlockEdits.SetField(range, it)) }
    }

    /** Edit a value in a text field over the part; Enter or clicking
     *  elsewhere commits. */
    private fun prompt(part: BlockLayout.Part, original: String, commit: (String) -> Unit) {
        cancelInline()
        // A shared Ref rather than a var, so the local close() and the Escape and focus listeners
        // (through promptClose) all share the same mutable flag.
        val done = Ref.BooleanRef()
        val field = JBTextField(original)
        // Font and bounds are in screen pixels, scaled by zoom, because the field is a real child
        // component, not painted under g.scale.
        field.font = BlockPainter.FONT.deriveFont((12 * zoom).toFloat())
        // The field is 40 px wider than the part, and never narrower than 120 px, so short values
        // still leave room to type.
        val w = max(part.w * zoom + 40, 120.0)
        field.setBounds((part.x * zoom).toInt() - 2, (part.y * zoom).toInt() - 3,
            w.toInt(), (part.h * zoom).toInt() + 6)
        fun close(save: Boolean, refocus: Boolean = true) {
            // Enter closes here; Escape and focus loss close through promptClose, which shares
            // done and takes a field that is off the canvas as cancelled. done stops a second
            // close, for example Enter followed by the focus loss that removing the field causes,
            // and CANCELLED stops a field that cancelInline removed from committing.
            if (done.element || field.getClientProperty(CANCELLED) == true) return
            done.element = true
            remove(field)
            if (inline === field) inline = null
            repaint()
            // Leave focus where the user put it: only Enter comes back.
            if (refocus) requestFocusInWindow()
            // The commit runs last, after the field is removed and inline cleared, because onEdit
            // may lead to update(), which calls cancelInline; by then inline no longer points at
            // this field.
            if (save && field.text != original) commit(field.text)
        }
        field.addActionListener { close(true) }
        // Escape closes without committing.
        field.addKeyListener(PromptKeyAdapter(done, field, this, original) { it?.let(commit) })
        // Clicking elsewhere commits, like Enter.
        field.addFocusListener(PromptFocusAdapter(done, field, this, original) { it?.let(commit) })
        inline = field
        add(field)
        field.selectAll()
        field.requestFocusInWindow()
        repaint()
    }

    /** Discard the open editor without committing: its value stays as
     *  it was. The field's focus-lost handler must not be allowed to
     *  commit on the way out. */
    private fun cancelInline() {
        val field = inline ?: return
        // Mark before removing: close() commits nothing once marked, and
        // the focus-lost that the removal may fire finds the field off the
        // canvas (promptClose).
        field.putClientProperty(CANCELLED, true)
        remove(field)
        inline = null
        repaint()
    }

    override fun getToolTipText(event: MouseEvent): String? {
        val r = result ?: return null
        val p = world(event.point)
        // A note tooltips its full text.
        r.notes.firstOrNull { p.x >= it.x && p.x <= it.x + it.w && p.y >= it.y && p.y <= it.y + it.h }?.let {
            return it.block.note
        }
        // The last matching box is used, so the one painted topmost decides the tooltip.
        r.all.lastOrNull { it.block in issues
            && BlockPainter.markerCenter(it).distance(p) <= 9 }?.let { box ->
            return "<html>" + issues.getValue(box.block).joinToString("<br>") {
                com.intellij.openapi.util.text.StringUtil.escapeXmlEntities(it.message)
            } + "</html>"
        }
        val part = r.partAt(p) ?: return null
        val f = file ?: return null
        // The width tag names what clicking it does.
        if (part.declaration != null && (part.kind == BlockLayout.PartKind.BADGE || onTag(part, p)))
            return CysaraBundle.message("blocks.width.edit")
        if (part.kind == BlockLayout.PartKind.BUTTON)
            return CysaraBundle.message("blocks.button.add.parameter.tip")
        // A signal's declaration and width show on hover.
        if (part.kind == BlockLayout.PartKind.VARIABLE || part.field?.kind == FieldKind.SIGNAL) {
            val ref = BlockLayout.compact(part.range?.substring(f.text) ?: "")
            val signals = f.signals(r.boxAt(p)?.block)
            // The lookup key drops any bit select: "data[3:0]" finds "data".
            signals[ref.substringBefore('[').trim()]?.let {
                return signalTip(ref, it, BlockWidths.ofRef(ref, signals))
            }
        }
        // Long or multiline source shows in full on hover.
        val src = part.range?.substring(f.text)?.takeIf { it.length > 24 || '\n' in it }
            ?: return null
        // Escaped: HTML would read the `<` of a comparison as a tag start.
        return "<html><pre>" + com.intellij.openapi.util
            .text.StringUtil.escapeXmlEntities(src) + "</pre></html>"
    }

    /** A hovered signal's details: its declared kind and range as
     *  written, and its bit width when known. */
    private fun signalTip(ref: String, info: SignalInfo, width: Int?): String {
        val kind = BlockPainter.label(Label(info.label, listOf(info.label.removePrefix("decl."))))
        val range = info.range?.let { " $it" } ?: ""
        val bits = width?.let { "，" + BlockPainter.label(Label("width.bits",
            listOf(it.toString()))) } ?: ""
        // Escaped like the comparison tip: angle brackets in source are
        // tag starts to the HTML parser.
        return com.intellij.openapi.util.text.StringUtil.escapeXmlEntities(
            "$ref：$kind$range$bits")
    }

    override fun paintComponent(graphics: java.awt.Graphics) {
        val g = graphics.create() as Graphics2D
        g.color = BlockPainter.BACKGROUND
        g.fillRect(0, 0, width, height)
        BlockPainter.setup(g)
        val r = result
        // The hint is drawn without scaling, centred horizontally at a third of the height.
        if (r == null || r.boxes.isEmpty()) {
            g.color = BlockPainter.HINT
            val s = CysaraBundle.message("blocks.empty")
            g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2, height / 3)
            g.dispose()
            return
        }
        // Everything after this point is in world coordinates.
        g.scale(zoom, zoom)
        val d = drag
        for (box in r.boxes) BlockPainter.paint(g, box, highlighted, d?.block, issues)
        for (n in r.notes) BlockPainter.note(g, n)
        if (d != null) {
            // Snap indicators under the ghost, to show where it will land.
            d.drop?.let { BlockPainter.shadow(g, d.box, it.x, it.y) }
            d.at?.let { BlockPainter.ghost(g, d.box, it.x, it.y) }
        }
        g.dispose()
    }

    private companion object {
        /** How far a drag may be from a slot and still snap to it. */
        const val REACH = 56.0
        /** Client property marking an inline editor as cancelled. */
        const val CANCELLED = "cysara.blocks.cancelled"
        /** Edge resize handle tolerance, in screen pixels. */
        const val HANDLE = 5.0
        /**
         * Edge bits can be combined: N or W = 5 marks the top-left corner.
         */
        const val W = 1
        const val E = 2
        const val N = 4
        const val S = 8
    }
}
