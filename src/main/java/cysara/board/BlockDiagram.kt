/*
 * Draws and edits the pin-binding diagram. Each update stores the bindings and positions, and
 * rebuild asks DiagramLayout for blocks. Those blocks then serve both painting and every hit test.
 * Screen and world coordinates are linked by origin and zoom: paintComponent translates then
 * scales, and world() undoes the same two steps, so a hit test sees exactly what was drawn. A
 * press records what it began (wire, block move or pan) in the gesture fields, and dragging
 * updates only that one. The release acts on it and clears them all. Edits leave only through the
 * constructor callbacks; the shown code never changes the bindings itself.
 */
package cysara.board

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.CubicCurve2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.math.min

import cysara.CysaraBundle
import cysara.qsf.TopPort

/**
 * The Diagram tab: the top module in the middle with its ports, the board's parts grouped into
 * blocks on either side, and a wire for every bound pin ([DiagramLayout] places them).
 *
 * Dragging from a port to a part's pin (or back) binds them, a bus onto a part binds its bits in
 * order from that pin; dragging a bound end into empty space unbinds it. Block headers drag to
 * rearrange (reported through [onLayoutChanged]); clicking a bus row folds it open or shut; a
 * double click (or the menu) on a port asks [onResizePort]. The wheel zooms with Ctrl, the
 * background pans.
 */
class BlockDiagram(
    private val onBind: (List<Pair<String, String?>>) -> Unit,
    private val onSelect: (String?) -> Unit,
    private val onLayoutChanged: (Map<String, Point2D>) -> Unit,
    private val onResizePort: (TopPort) -> Unit,
) : JComponent() {

    /**
     * Null until the first update; while null, rebuild, drop, menu and the tooltip do nothing.
     */
    private var bindings: PinBindings? = null
    private var top = DiagramLayout.TOP_ID
    /** Positions the editor stored, and those dragged here since. */
    private var saved: Map<String, Point2D> = emptyMap()
    /**
     * Drags since the last update, keyed by block id. They are merged as saved + moved, so a
     * dragged position wins over the stored one for the same id.
     */
    private val moved = LinkedHashMap<String, Point2D>()
    /** Buses folded against their default. */
    private val toggled = mutableSetOf<String>()
    /**
     * The laid-out blocks from the last rebuild. All painting and hit tests read this list, so it
     * must be rebuilt after any change to bindings, toggles or positions.
     */
    private var blocks: List<DiagramLayout.Block> = emptyList()
    private var highlighted: Set<String> = emptySet()

    /** The block last clicked, if it is still shown. */
    var selectedBlock: DiagramLayout.Block? = null
        private set

    /**
     * Screen pixels per world unit. zoomAround keeps it within 0.2 to 4; frame keeps it within 0.2
     * to 1.5 or 2.5.
     */
    private var zoom = 1.0
    /**
     * Screen pixel where world (0, 0) is drawn; panning moves this point.
     */
    private var origin = Point2D.Double(20.0, 20.0)
    /**
     * Set by the first successful fit, so later updates and resizes keep the current view instead
     * of reframing.
     */
    private var fitted = false

    /** What a press started: a wire from a stub, a block move, or a pan. */
    private var wireFrom: Pair<DiagramLayout.Block, DiagramLayout.Stub>? = null
    /**
     * Current pointer in world units. It stays null until the first drag event, so a plain click
     * on a stub draws no rubber band.
     */
    private var wireTo: Point2D? = null
    /**
     * Block id and the grab offset from its corner, so the block keeps its place under the pointer
     * rather than jumping its corner there.
     */
    private var moving: Pair<String, Point2D>? = null
    /**
     * Last pointer position in screen pixels; each drag step pans by the difference and then moves
     * this up.
     */
    private var panFrom: Point? = null
    /**
     * Press position, used on release to tell a click (moved at most 4 pixels) from a drag.
     */
    private var pressAt: Point? = null

    init {
        isOpaque = true
        toolTipText = ""
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                // A popup trigger opens the stub menu and starts no gesture; where the trigger
                // comes on release instead, mouseReleased handles it.
                if (e.isPopupTrigger) { menu(e); return }
                if (!SwingUtilities.isLeftMouseButton(e)) return
                pressAt = e.point
                val p = world(e.point)
                // Priority: a stub wins over its block's header, and a header over the body. A
                // press on a block body outside both starts nothing; only empty space pans.
                val hit = DiagramLayout.stubAt(blocks, p)
                val header = if (hit == null) DiagramLayout.headerAt(blocks, p) else null
                when {
                    hit != null -> wireFrom = hit
                    // Example: a press at world (130, 45) on a block at (100, 40) stores grab (30,
                    // 5). Dragging to (200, 80) then puts the block at (170, 75).
                    header != null -> moving = header.id to Point2D.Double(p.x - header.x, p.y - header.y)
                    DiagramLayout.blockAt(blocks, p) == null -> panFrom = e.point
                }
            }

            override fun mouseDragged(e: MouseEvent) {
                val p = world(e.point)
                when {
                    wireFrom != null -> { wireTo = p; repaint() }
                    moving != null -> {
                        val (id, grab) = moving!!
                        // Each drag step lays out the whole diagram again so wires follow the
                        // block; the position is only reported on release.
                        moved[id] = Point2D.Double(p.x - grab.x, p.y - grab.y)
                        rebuild()
                    }
                    panFrom != null -> {
                        val from = panFrom!!
                        // Pans by the screen distance since the last event, independent of zoom.
                        origin = Point2D.Double(origin.x + e.x - from.x, origin.y + e.y - from.y)
                        panFrom = e.point
                        repaint()
                    }
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                // Clears the gesture before showing the menu so no wire or move is left half done.
                if (e.isPopupTrigger) { reset(); menu(e); return }
                // With no recorded press, the release counts as a drag.
                val click = pressAt?.let { it.distance(e.point) <= 4 } ?: false
                val p = world(e.point)
                val from = wireFrom
                when {
                    // A stub click acts as a click even though a wire was started, so folding and
                    // resizing need no movement.
                    from != null && click -> clickStub(from.first, from.second, e.clickCount)
                    from != null -> drop(from, DiagramLayout.stubAt(blocks, p))
                    // A moved block reports the full map, stored plus dragged. A header click
                    // reports nothing and selects below instead.
                    moving != null -> if (!click) onLayoutChanged(saved + moved)
                    click -> select(DiagramLayout.blockAt(blocks, p))
                }
                // A header click starts a move but moves nothing, so it selects the block like a
                // body click.
                if (moving != null && click) select(DiagramLayout.blockAt(blocks, p))
                reset()
            }

            override fun mouseMoved(e: MouseEvent) {
                val p = world(e.point)
                cursor = Cursor.getPredefinedCursor(when {
                    DiagramLayout.stubAt(blocks, p) != null -> Cursor.HAND_CURSOR
                    DiagramLayout.headerAt(blocks, p) != null -> Cursor.MOVE_CURSOR
                    else -> Cursor.DEFAULT_CURSOR
                })
            }

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                // A wheel step up zooms in by 1.1 and a step down zooms out by 1/1.1. Plain
                // scrolling shifts the view 30 pixels per unit of rotation.
                val factor = if (e.preciseWheelRotation < 0) 1.1 else 1 / 1.1
                if (e.isControlDown || e.isMetaDown) zoomAround(e.point, zoom * factor)
                else { origin = Point2D.Double(origin.x, origin.y - e.preciseWheelRotation * 30); repaint() }
            }

            private fun reset() {
                wireFrom = null; wireTo = null; moving = null; panFrom = null; pressAt = null
                repaint()
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener(mouse)
        // The first fit waits for a real size: if bindings arrived while the component was 0 by 0,
        // fitting happens on the first resize.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                if (!fitted && blocks.isNotEmpty()) fit()
            }
        })
    }

    /** New bindings: lays the diagram out again with the stored positions [saved]. */
    fun update(bindings: PinBindings, top: String, saved: Map<String, Point2D>) {
        this.bindings = bindings
        this.top = top
        this.saved = saved
        // Drops dragged positions the stored map now holds with equal coordinates, so moved keeps
        // only drags not yet taken back.
        moved.keys.removeAll { saved[it] == moved[it] }
        rebuild()
        // Fits only once; later updates keep the current zoom and pan.
        if (!fitted && width > 0 && height > 0) fit()
    }

    fun setHighlighted(signals: Set<String>) {
        if (signals == highlighted) return
        highlighted = signals
        repaint()
    }

    /** Frame the whole diagram. */
    fun fit() {
        // Union of all block bounds. An empty diagram returns without setting fitted, so a later
        // update or resize can still fit.
        val extent = blocks.map { it.bounds as Rectangle2D }.reduceOrNull { a, b -> a.createUnion(b) } ?: return
        if (width <= 0 || height <= 0) return
        frame(extent, 1.5)
        fitted = true
    }

    /** Frame the selected block. */
    fun zoomToSelected() {
        // Does nothing without a selection; allows more zoom for one block (2.5) than fit does for
        // all (1.5).
        val b = selectedBlock ?: return
        frame(b.bounds, 2.5)
    }

    /** Forget every dragged position and folded bus, and refit. */
    fun resetLayout() {
        moved.clear()
        saved = emptyMap()
        toggled.clear()
        // Reports an empty map, since the stored positions were cleared here too.
        onLayoutChanged(emptyMap())
        rebuild()
        fit()
    }

    private fun rebuild() {
        val b = bindings ?: return
        blocks = DiagramLayout.build(b, top, toggled, saved + moved)
        // Layout makes new Block objects, so the selection is looked up again by id and dropped if
        // that block is gone.
        selectedBlock = selectedBlock?.let { s -> blocks.firstOrNull { it.id == s.id } }
        repaint()
    }

    private fun frame(r: Rectangle2D, most: Double) {
        val margin = 24.0
        // Largest zoom that fits r inside a 24-pixel margin, clamped. Example: an 800 by 600 view
        // and a 1000 by 500 extent give min(752/1000, 552/500) = 0.752.
        zoom = min((width - 2 * margin) / r.width, (height - 2 * margin) / r.height).coerceIn(0.2, most)
        origin = Point2D.Double(width / 2.0 - r.centerX * zoom, height / 2.0 - r.centerY * zoom)
        repaint()
    }

    private fun zoomAround(at: Point, value: Double) {
        val w = world(at)
        zoom = value.coerceIn(0.2, 4.0)
        // Keeps the world point under the cursor fixed: it is mapped back to the same screen point
        // with the new zoom.
        origin = Point2D.Double(at.x - w.x * zoom, at.y - w.y * zoom)
        repaint()
    }

    /**
     * Inverse of paintComponent's translate-then-scale: screen point minus origin, divided by
     * zoom.
     */
    private fun world(p: Point) = Point2D.Double((p.x - origin.x) / zoom, (p.y - origin.y) / zoom)

    // ---- interaction ----

    private fun select(block: DiagramLayout.Block?) {
        selectedBlock = block
        // Only deselecting notifies; selecting a block is not reported through onSelect.
        if (block == null) onSelect(null)
        repaint()
    }

    /** The signal a stub stands for: a port's own, or the first one bound to a part's pin. */
    private fun signalOf(block: DiagramLayout.Block, stub: DiagramLayout.Stub): String? =
        if (block.id == DiagramLayout.TOP_ID) stub.signal
        else stub.pin?.let { bindings?.signalsAt(it)?.firstOrNull() }

    /** The top-level port a top-block stub belongs to. */
    private fun portOf(stub: DiagramLayout.Stub): TopPort? =
        stub.bus ?: bindings?.ports?.firstOrNull { p -> stub.signal != null && stub.signal in p.bits }

    private fun clickStub(block: DiagramLayout.Block, stub: DiagramLayout.Stub, clicks: Int) {
        // Selects directly, without onSelect, which the branches below may call with a signal
        // instead.
        selectedBlock = block
        val bus = stub.bus
        when {
            // A double click on a top-block row resizes its port. The first click of it has
            // already run as a single click, folding a bus row.
            block.id == DiagramLayout.TOP_ID && clicks >= 2 -> portOf(stub)?.let(onResizePort)
            bus != null -> {
                // Adds the bus name, or removes it if already present, flipping the bus against
                // its default.
                if (!toggled.add(bus.name)) toggled.remove(bus.name)
                rebuild()
            }
            else -> onSelect(signalOf(block, stub))
        }
        repaint()
    }

    /** The bound signals a stub carries: a port's (or its folded bus's) bits that have a pin, or
     *  those bound to a part's pin. */
    private fun boundSignals(b: PinBindings, block: DiagramLayout.Block, stub: DiagramLayout.Stub): List<String> =
        if (block.id == DiagramLayout.TOP_ID) (stub.bus?.bits ?: listOfNotNull(stub.signal)).filter { b.pinOf(it) != null }
        else stub.pin?.let { b.signalsAt(it) }.orEmpty()

    /** A wire dragged from [from] and let go over [to] (or over nothing). */
    private fun drop(from: Pair<DiagramLayout.Block, DiagramLayout.Stub>, to: Pair<DiagramLayout.Block, DiagramLayout.Stub>?) {
        val b = bindings ?: return
        if (to == null) {
            // Into empty space: unbind what the dragged end carried.
            val changes = boundSignals(b, from.first, from.second).map { it to null as String? }
            if (changes.isNotEmpty()) onBind(changes)
            return
        }
        // Exactly one end must be on the top block; port to port or part to part does nothing.
        val (portSide, partSide) = when {
            from.first.id == DiagramLayout.TOP_ID && to.first.id != DiagramLayout.TOP_ID -> from to to
            to.first.id == DiagramLayout.TOP_ID && from.first.id != DiagramLayout.TOP_ID -> to to from
            else -> return
        }
        val pin = partSide.second.pin ?: return
        val signals = portSide.second.bus?.bits ?: listOfNotNull(portSide.second.signal)
        // Part pins from the drop target onward; a pin not found in the block's list starts from
        // its first pin.
        val pins = partSide.first.pins.let { it.drop(it.indexOf(pin).coerceAtLeast(0)) }
        // Pairs each port bit with the next pin, stopping at the shorter list. Example: an 8-bit
        // bus dropped on the third of 6 pins binds its first 4 bits to pins 3 to 6 and leaves the
        // other bits as they were.
        val changes: List<Pair<String, String?>> = signals.zip(pins)
        if (changes.isNotEmpty()) onBind(changes)
    }

    private fun menu(e: MouseEvent) {
        val p = world(e.point)
        val (block, stub) = DiagramLayout.stubAt(blocks, p) ?: return
        val b = bindings ?: return
        val menu = JPopupMenu()
        if (block.id == DiagramLayout.TOP_ID) portOf(stub)?.let { port ->
            menu.add(JMenuItem(CysaraBundle.message("pins.resize.command")).apply { addActionListener { onResizePort(port) } })
        }
        val bound = boundSignals(b, block, stub)
        if (bound.isNotEmpty()) {
            menu.add(JMenuItem(CysaraBundle.message("board.diagram.unbind")).apply {
                addActionListener { onBind(bound.map { it to null }) }
            })
        }
        // Shown only when at least one item applies.
        if (menu.componentCount > 0) menu.show(this, e.x, e.y)
    }

    override fun getToolTipText(event: MouseEvent): String? {
        val (block, stub) = DiagramLayout.stubAt(blocks, world(event.point)) ?: return null
        val b = bindings ?: return null
        return if (block.id == DiagramLayout.TOP_ID) {
            // Top stub: the signal, then an arrow and its pin, then the pin's role, each left out
            // when missing.
            stub.signal?.let { s -> listOfNotNull(s, b.pinOf(s)?.let { "→ $it" }, b.pinOf(s)?.let { b.role(it) }).joinToString(" ") }
        } else stub.pin?.let { pin -> (listOf(pin, b.role(pin)) + b.signalsAt(pin)).filter { it.isNotEmpty() }.joinToString(" — ") }
    }

    // ---- painting ----

    override fun paintComponent(graphics: Graphics) {
        // Works on a copy so the translate and scale never reach the caller's Graphics.
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = UIManager.getColor("Panel.background") ?: Color.WHITE
            g.fillRect(0, 0, width, height)
            // Translate then scale: world point w lands at origin + w * zoom, the mapping world()
            // inverts.
            g.translate(origin.x, origin.y)
            g.scale(zoom, zoom)
            g.font = FONT
            // Wires go first so blocks paint over their ends.
            wires(g)
            for (b in blocks) block(g, b)
            val from = wireFrom
            val to = wireTo
            if (from != null && to != null) {
                g.color = ACCENT
                g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, floatArrayOf(6f, 4f), 0f)
                g.draw(Line2D.Double(from.first.point(from.second), to))
            }
        } finally {
            g.dispose()
        }
    }

    /** A wire per bound pin: from a port row (or its folded bus row) to the part's pin row. */
    private fun wires(g: Graphics2D) {
        val b = bindings ?: return
        val top = blocks.firstOrNull { it.id == DiagramLayout.TOP_ID } ?: return
        // Maps each part pin to its row point; if a pin appears in two blocks, the later one's
        // point is kept.
        val pinStubs = blocks.filter { it.id != DiagramLayout.TOP_ID }
            .flatMap { block -> block.stubs.mapNotNull { s -> s.pin?.let { it to block.point(s) } } }.toMap()
        for (s in top.stubs) {
            // A single port row draws its own wire and a folded bus row one per bound bit. A bus
            // row that is expanded draws none here.
            val signals = when {
                s.signal != null -> listOf(s.signal)
                s.bus != null && !DiagramLayout.expanded(s.bus, toggled) -> s.bus.bits
                else -> emptyList()
            }
            for (signal in signals) {
                // Signals with no pin, or whose pin has no row on screen, get no wire.
                val end = b.pinOf(signal)?.let { pinStubs[it] } ?: continue
                val start = top.point(s)
                val lit = signal in highlighted
                // Highlight wins over conflict, and conflict over plain.
                g.color = when {
                    lit -> HIGHLIGHT
                    b.conflict(signal) -> CONFLICT
                    else -> WIRE
                }
                g.stroke = BasicStroke(if (lit) 3f else 1.5f)
                // Both control points sit halfway across at the end heights, so the curve leaves
                // and arrives horizontally.
                val bend = (end.x - start.x) / 2
                g.draw(CubicCurve2D.Double(start.x, start.y, start.x + bend, start.y, end.x - bend, end.y, end.x, end.y))
            }
        }
    }

    private fun block(g: Graphics2D, block: DiagramLayout.Block) {
        val b = bindings
        val isTop = block.id == DiagramLayout.TOP_ID
        val frame = RoundRectangle2D.Double(block.x, block.y, block.w, block.h, 10.0, 10.0)
        g.color = if (isTop) TOP_FILL else PART_FILL
        g.fill(frame)
        val header = RoundRectangle2D.Double(block.x, block.y, block.w, DiagramLayout.HEADER, 10.0, 10.0)
        g.color = if (isTop) TOP_HEADER else PART_HEADER
        g.fill(header)
        // Rounded header plus a plain lower half squares off its bottom corners, so it meets the
        // body flat.
        g.fill(Rectangle2D.Double(block.x, block.y + DiagramLayout.HEADER / 2, block.w, DiagramLayout.HEADER / 2))
        g.color = if (block.id == selectedBlock?.id) ACCENT else BORDER
        g.stroke = BasicStroke(if (block.id == selectedBlock?.id) 2.5f else 1f)
        g.draw(frame)
        g.font = TITLE
        g.color = Color.WHITE
        val fm = g.fontMetrics
        // Centres the title horizontally and puts the baseline at (HEADER + ascent - descent) / 2
        // so the text sits mid-header.
        g.drawString(block.title, (block.x + (block.w - fm.stringWidth(block.title)) / 2).toFloat(), (block.y + (DiagramLayout.HEADER + fm.ascent - fm.descent) / 2).toFloat())
        g.font = FONT
        val labelMetrics = g.fontMetrics
        val ink = UIManager.getColor("Label.foreground") ?: Color.BLACK
        for (s in block.stubs) {
            val p = block.point(s)
            // Part pins show the first signal bound to them, matching signalOf.
            val signal = if (isTop) s.signal else s.pin?.let { b?.signalsAt(it)?.firstOrNull() }
            val bound = b != null && boundSignals(b, block, s).isNotEmpty()
            val lit = signal != null && signal in highlighted
            // Dot colour priority: highlight, then a conflict on a top port, then bound, then
            // unbound.
            g.color = when {
                lit -> HIGHLIGHT
                isTop && s.signal != null && b?.conflict(s.signal) == true -> CONFLICT
                bound -> BOUND
                else -> UNBOUND
            }
            g.fill(Ellipse2D.Double(p.x - 4, p.y - 4, 8.0, 8.0))
            g.color = if (lit) ACCENT else ink
            val indent = if (s.indent) 12 else 0
            val w = labelMetrics.stringWidth(s.label)
            // Left rows start at the left edge and right rows end at the right edge; indented rows
            // move 12 units inward.
            val x = if (s.side == DiagramLayout.Side.LEFT) block.x + 10 + indent else block.x + block.w - 10 - indent - w
            g.drawString(s.label, x.toFloat(), (p.y + (labelMetrics.ascent - labelMetrics.descent) / 2.0).toFloat())
        }
    }

    private companion object {
        val FONT = Font(Font.SANS_SERIF, Font.PLAIN, 12)
        val TITLE = Font(Font.SANS_SERIF, Font.BOLD, 12)
        val TOP_FILL = Color(0xEA, 0xF2, 0xFF)
        val TOP_HEADER = Color(0x4C, 0x97, 0xFF)
        val PART_FILL = Color(0xF4, 0xF5, 0xF7)
        val PART_HEADER = Color(0x5F, 0x6B, 0x7A)
        val BORDER = Color(0xA8, 0xAD, 0xB5)
        val WIRE = Color(0x3D, 0x8B, 0xFF)
        val BOUND = Color(0x3F, 0xB9, 0x50)
        val UNBOUND = Color(0xB0, 0xB4, 0xBA)
        val CONFLICT = Color(0xE5, 0x48, 0x4D)
        val HIGHLIGHT = Color(0xFF, 0xC8, 0x00)
        val ACCENT = Color(0xFF, 0x8C, 0x1A)
    }
}
