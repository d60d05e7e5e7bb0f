/*
 * Draws a board in board units and turns mouse events on it into pin and key reports. transform()
 * fits the board into the component, and the board, components and pin marks are painted through
 * it. Labels follow in screen pixels at transformed points, while pinAt and componentAt apply the
 * inverse so hits match what was drawn. pads() gives the pad rectangles that component painting,
 * pin marks and pin hit tests all use. The frame supplies the levels and duty that choose each
 * part's lit look; the mapping supplies bound, conflicting and named pins.
 */
package cysara.board

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Point2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlin.math.max
import kotlin.math.min

import cysara.core.BoardLayout
import cysara.core.BoardMapping
import cysara.core.LayoutComponent
import cysara.core.PinFrame
import cysara.core.pinLabel

/**
 * The board drawn from its [layout] (board units, usually millimetres, x/y the top-left corner of
 * each part): outline, holes, chip outlines and components, lit from [frame] the way the 3D view
 * lights them. With a [mapping], bound pins are marked and their signals named; it also works with
 * none, as the project form's preview.
 *
 * A click on a pin reports it through [onPinClicked], a popup trigger through [onPinMenu]; while
 * [live], keys and switches are pressed through [onKey] (a double click latches a key, a switch
 * always latches).
 */
class BoardCanvas(val layout: BoardLayout) : JComponent() {

    /**
     * Setting it repaints; null draws no pin marks and no signal lines.
     */
    var mapping: BoardMapping? = null
        set(value) { field = value; repaint() }

    /** The pin levels to show; null shows the board unlit. */
    var frame: PinFrame? = null
        set(value) { field = value; repaint() }

    /** The trace time the frame covers, in trace units. */
    var window: Long = 0

    /**
     * Fires only on a left click that moves at most 4 pixels and lands on a pad, and only when no
     * key was held.
     */
    var onPinClicked: (String) -> Unit = {}
    /**
     * Called with the component, true on press or false on release, and whether the press latches.
     */
    var onKey: (LayoutComponent, Boolean, Boolean) -> Unit = { _, _, _ -> }
    var onPinMenu: (String, Component, Point) -> Unit = { _, _, _ -> }

    private var highlighted: Set<String> = emptySet()
    /**
     * Id of the component ringed in painting, compared with LayoutComponent.id.
     */
    private var agentFocus: String? = null
    private var liveMode = false

    /** Whether presses on keys and switches drive a running board. */
    val live: Boolean get() = liveMode

    /** The key or switch held down by the mouse, and whether that press latches. */
    private var held: Pair<LayoutComponent, Boolean>? = null
    /**
     * Press position, used on release to tell a click from a drag.
     */
    private var pressAt: Point? = null

    init {
        toolTipText = ""
        // 5 pixels per board unit plus the margin on each side, after truncating the board size to
        // whole units. Example: a 100 by 60 board prefers 524 by 324.
        preferredSize = Dimension(PREFERRED_SCALE * layout.width.toInt() + 2 * MARGIN, PREFERRED_SCALE * layout.height.toInt() + 2 * MARGIN)
        minimumSize = Dimension(160, 120)
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (e.isPopupTrigger) { popup(e); return }
                if (!SwingUtilities.isLeftMouseButton(e)) return
                pressAt = e.point
                if (liveMode) {
                    // Only keys and switches respond in live mode; a press elsewhere sends
                    // nothing.
                    val c = componentAt(e.point)?.takeIf { it.kind == "key" || it.kind == "switch" } ?: return
                    // Switches always latch; a key latches on a double click, whose second press
                    // arrives with clickCount 2.
                    val latch = c.kind == "switch" || e.clickCount >= 2
                    held = c to latch
                    // Reports the press at once; mouseReleased sends the matching release with the
                    // same latch flag.
                    onKey(c, true, latch)
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger) { held = null; popup(e); return }
                val h = held
                held = null
                // A key release ends here, so it never also counts as a pin click.
                if (h != null) {
                    onKey(h.first, false, h.second)
                    return
                }
                // pressAt is set on any left press, live or not, and cleared here so one release
                // is handled once.
                val p = pressAt ?: return
                pressAt = null
                // A release within 4 pixels of its press clicks whatever pin lies under the
                // release point.
                if (SwingUtilities.isLeftMouseButton(e) && p.distance(e.point) <= 4) pinAt(e.point)?.let(onPinClicked)
            }

            override fun mouseMoved(e: MouseEvent) {
                // In live mode keys and switches get the hand cursor, as pins do.
                val key = liveMode && componentAt(e.point)?.kind.let { it == "key" || it == "switch" }
                cursor = Cursor.getPredefinedCursor(if (key || pinAt(e.point) != null) Cursor.HAND_CURSOR else Cursor.DEFAULT_CURSOR)
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    fun setHighlighted(pins: Set<String>) {
        if (pins == highlighted) return
        highlighted = pins
        repaint()
    }

    /** Ring the component an agent is acting on; null clears it. */
    fun setAgentFocus(componentId: String?) {
        if (componentId == agentFocus) return
        agentFocus = componentId
        repaint()
    }

    fun setLive(on: Boolean) {
        liveMode = on
        // Leaving live mode forgets a held key, so a later release sends nothing.
        if (!on) held = null
        repaint()
    }

    private fun popup(e: MouseEvent) {
        pinAt(e.point)?.let { onPinMenu(it, this, e.point) }
    }

    // ---- geometry ----

    /** Board units to component pixels: the board fitted into the component, centred. */
    internal fun transform(): AffineTransform {
        // Space inside the margin, at least 1 pixel, so the scale stays positive on a tiny
        // component.
        val w = max(1, width - 2 * MARGIN).toDouble()
        val h = max(1, height - 2 * MARGIN).toDouble()
        // Uniform scale fitting both directions, never below 0.01. Example: a 412 by 312 component
        // and a 100 by 60 board give min(388/100, 288/60) = 3.88.
        val scale = min(w / layout.width, h / layout.height).coerceAtLeast(0.01)
        // Centres on the full size: with the example, tx = (412 - 388) / 2 = 12 and ty = (312 -
        // 232.8) / 2 = 39.6.
        val tx = (width - layout.width * scale) / 2
        val ty = (height - layout.height * scale) / 2
        return AffineTransform(scale, 0.0, 0.0, scale, tx, ty)
    }

    /** A component point in board units. */
    private fun boardPoint(p: Point2D): Point2D = transform().inverseTransform(p, null)

    /** The pin whose pad lies under the component point [p], or null. */
    internal fun pinAt(p: Point2D): String? {
        val b = boardPoint(p)
        // Searched from the last component back, which is the one painted on top.
        for (c in layout.components.asReversed()) {
            // Each pad counts PAD_SLACK beyond its edges; where grown pads overlap, the later pad
            // takes the click.
            pads(c).lastOrNull { (_, r) -> grown(r, PAD_SLACK).contains(b) }?.let { return it.first }
        }
        return null
    }

    /** The component under the component point [p], or null. */
    internal fun componentAt(p: Point2D): LayoutComponent? {
        val b = boardPoint(p)
        // The last matching component, painted last and so on top.
        return layout.components.lastOrNull { bounds(it).contains(b) }
    }

    /** A component's rectangle in board units; a missing size takes its kind's usual one. */
    internal fun bounds(c: LayoutComponent): Rectangle2D {
        // Default size per kind when w or h is not positive. Headers and buses get one PITCH per
        // pin, at least one, along their length; a 4-pin horizontal header is 10.16 by 2.54.
        val (dw, dh) = when (c.kind) {
            "led" -> 3.0 to 2.0
            "key" -> 6.0 to 6.0
            "switch" -> 5.0 to 8.0
            "beep" -> 8.0 to 8.0
            "clock" -> 6.0 to 4.0
            "seg7" -> 30.0 to 14.0
            "header", "bus" -> if (vertical(c)) PITCH to PITCH * c.pins.size.coerceAtLeast(1)
                else PITCH * c.pins.size.coerceAtLeast(1) to PITCH
            else -> 6.0 to 6.0
        }
        // Each side falls back on its own, so a part with only a width still gets its kind's
        // height.
        return Rectangle2D.Double(c.x, c.y, if (c.w > 0) c.w else dw, if (c.h > 0) c.h else dh)
    }

    /**
     * Vertical if the orientation starts with v in any case. With no orientation, it is vertical
     * when both sizes are set and it is taller than wide.
     */
    private fun vertical(c: LayoutComponent) =
        c.orientation.startsWith("v", ignoreCase = true) || (c.orientation.isEmpty() && c.h > 0 && c.w > 0 && c.h > c.w)

    /**
     * The pins of a component with the pad each one is clicked on: a header's or bus's pins along
     * it, a display's pins in a strip along its bottom edge, any other part's pins across its body.
     */
    internal fun pads(c: LayoutComponent): List<Pair<String, Rectangle2D>> {
        val r = bounds(c)
        // A seg7 uses its shift pins when there are any, else its digit pins then its segment
        // pins. flip reverses the order for every kind.
        val pins = when (c.kind) {
            "seg7" -> if (c.shift.isNotEmpty()) c.shift else c.digits + c.segments
            else -> c.pins
        }.let { if (c.flip) it.reversed() else it }
        // A part with no pins has no pads, so none of it can be clicked as a pin.
        if (pins.isEmpty()) return emptyList()
        return when (c.kind) {
            "header", "bus" -> {
                val v = vertical(c)
                // Equal cells along the length: a 4-pin horizontal header 10.16 wide gives 2.54
                // per pad.
                val step = (if (v) r.height else r.width) / pins.size
                pins.mapIndexed { k, pin ->
                    pin to if (v) Rectangle2D.Double(r.x, r.y + k * step, r.width, step)
                    else Rectangle2D.Double(r.x + k * step, r.y, step, r.height)
                }
            }
            "seg7" -> {
                // Same strip height as seg7() paints: at most 2.5 units and at most a fifth of the
                // height.
                val strip = min(2.5, r.height * 0.2)
                val step = r.width / pins.size
                pins.mapIndexed { k, pin -> pin to Rectangle2D.Double(r.x + k * step, r.maxY - strip, step, strip) }
            }
            else -> {
                // Other parts split their whole body into equal vertical slices, one per pin.
                val step = r.width / pins.size
                pins.mapIndexed { k, pin -> pin to Rectangle2D.Double(r.x + k * step, r.y, step, r.height) }
            }
        }
    }

    private fun grown(r: Rectangle2D, d: Double) = Rectangle2D.Double(r.x - d, r.y - d, r.width + 2 * d, r.height + 2 * d)

    // ---- state from the frame ----

    /** The level at which [c]'s pin reads as on: '0' for active-low parts. */
    private fun on(c: LayoutComponent) = if (c.activeLow) '0' else '1'

    private fun isOn(c: LayoutComponent): Boolean {
        // Reads only the first pin; with no pin or no frame the part counts as off.
        val pin = c.pins.firstOrNull() ?: return false
        return frame?.level(pin) == on(c)
    }

    // ---- painting ----

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = UIManager.getColor("Panel.background") ?: background ?: Color.WHITE
            g.fillRect(0, 0, width, height)
            val t = transform()
            // Board geometry goes through a second Graphics carrying the transform. Text is drawn
            // later on the untransformed one so fonts stay at screen size.
            val b = g.create() as Graphics2D
            b.transform(t)
            // Strokes are given in multiples of px so lines stay about one pixel wide at every
            // scale.
            val px = 1.0 / t.scaleX // one pixel in board units
            board(b, px)
            for (c in layout.components) component(b, c, px)
            pins(b, px)
            b.dispose()
            labels(g, t)
            if (liveMode) {
                g.font = font(11f, Font.BOLD)
                g.color = LIVE
                // The LIVE badge sits in screen pixels at the top-left, sized to its text.
                g.fill(RoundRectangle2D.Double(6.0, 6.0, g.fontMetrics.stringWidth("LIVE") + 12.0, 18.0, 9.0, 9.0))
                g.color = Color.WHITE
                g.drawString("LIVE", 12, 19)
            }
        } finally {
            g.dispose()
        }
    }

    private fun board(g: Graphics2D, px: Double) {
        val outline = RoundRectangle2D.Double(0.0, 0.0, layout.width, layout.height, 4.0, 4.0)
        g.color = PCB
        g.fill(outline)
        g.color = PCB.darker()
        g.stroke = BasicStroke((2 * px).toFloat())
        g.draw(outline)
        for (hole in layout.holes) {
            // A hole needs at least x and y; a third value is its radius, else 1.6.
            if (hole.size < 2) continue
            val r = hole.getOrElse(2) { 1.6 }
            g.color = GOLD
            // A gold ring 0.6 wider than the hole, then the hole filled with the panel colour, so
            // it reads as cut through.
            g.fill(Ellipse2D.Double(hole[0] - r - 0.6, hole[1] - r - 0.6, 2 * r + 1.2, 2 * r + 1.2))
            g.color = UIManager.getColor("Panel.background") ?: Color.WHITE
            g.fill(Ellipse2D.Double(hole[0] - r, hole[1] - r, 2 * r, 2 * r))
        }
        for (o in layout.outlines) {
            g.color = CHIP
            g.fill(RoundRectangle2D.Double(o.x, o.y, o.w, o.h, 1.0, 1.0))
            g.color = Color(0x55, 0x55, 0x55)
            g.stroke = BasicStroke(px.toFloat())
            g.draw(RoundRectangle2D.Double(o.x, o.y, o.w, o.h, 1.0, 1.0))
        }
    }

    private fun component(g: Graphics2D, c: LayoutComponent, px: Double) {
        val r = bounds(c)
        g.stroke = BasicStroke(px.toFloat())
        when (c.kind) {
            "led" -> {
                // Duty for the first pin at its on level, 0 without pin or frame. It sets the glow
                // alpha (0.5 gives 45) and blends the body from LED_OFF to LED_ON.
                val duty = c.pins.firstOrNull()?.let { frame?.duty(it, on(c)) } ?: 0.0
                if (duty > 0) {
                    val glow = max(r.width, r.height) * 1.4
                    g.color = Color(255, 60, 40, (90 * duty).toInt().coerceIn(0, 255))
                    g.fill(Ellipse2D.Double(r.centerX - glow, r.centerY - glow, 2 * glow, 2 * glow))
                }
                g.color = mix(LED_OFF, LED_ON, duty)
                g.fill(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 0.6, 0.6))
                g.color = Color(0xEE, 0xEE, 0xEE)
                g.draw(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 0.6, 0.6))
            }
            "key" -> {
                val down = isOn(c)
                g.color = Color(0xD8, 0xD8, 0xD8)
                g.fill(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 1.0, 1.0))
                g.color = Color(0x88, 0x88, 0x88)
                g.draw(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 1.0, 1.0))
                // A pressed key shows a smaller, lighter cap: 50% of the short side instead of
                // 62%.
                val d = min(r.width, r.height) * (if (down) 0.5 else 0.62)
                g.color = if (down) KEY_DOWN else KEY_UP
                g.fill(Ellipse2D.Double(r.centerX - d / 2, r.centerY - d / 2, d, d))
            }
            "switch" -> {
                val up = isOn(c)
                g.color = SWITCH
                g.fill(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 0.8, 0.8))
                val slot = Rectangle2D.Double(r.x + r.width * 0.25, r.y + r.height * 0.12, r.width * 0.5, r.height * 0.76)
                g.color = SWITCH.darker().darker()
                g.fill(slot)
                val knob = slot.height * 0.45
                g.color = Color(0xF0, 0xF0, 0xF0)
                // The knob sits at the top of the slot when on, at the bottom otherwise.
                g.fill(Rectangle2D.Double(slot.x, if (up) slot.y else slot.maxY - knob, slot.width, knob))
            }
            "beep" -> {
                g.color = Color(0x22, 0x22, 0x22)
                g.fill(Ellipse2D.Double(r.x, r.y, r.width, r.height))
                g.color = Color(0x55, 0x55, 0x55)
                val inner = min(r.width, r.height) * 0.25
                g.fill(Ellipse2D.Double(r.centerX - inner / 2, r.centerY - inner / 2, inner, inner))
                if (isOn(c)) {
                    g.color = LED_ON
                    g.stroke = BasicStroke((1.5 * px).toFloat())
                    // Two arcs centred on the right, each 1.2 units further out, drawn only while
                    // on.
                    for (k in 1..2) {
                        val s = r.width / 2 + k * 1.2
                        g.draw(Arc2D.Double(r.centerX - s, r.centerY - s, 2 * s, 2 * s, -40.0, 80.0, Arc2D.OPEN))
                    }
                }
            }
            "clock" -> {
                g.color = Color(0xC8, 0xC8, 0xCC)
                g.fill(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 1.0, 1.0))
                g.color = Color(0x80, 0x80, 0x86)
                g.draw(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 1.0, 1.0))
            }
            "seg7" -> seg7(g, c, r)
            "header", "bus" -> {
                g.color = Color(0x1A, 0x1A, 0x1A)
                g.fill(r)
                // Each pad gets a gold square 45% of its shorter side, centred on it.
                for ((_, pad) in pads(c)) {
                    val s = min(pad.width, pad.height) * 0.45
                    g.color = GOLD
                    g.fill(Rectangle2D.Double(pad.centerX - s / 2, pad.centerY - s / 2, s, s))
                }
            }
            else -> {
                g.color = Color(0x3A, 0x3A, 0x3A)
                g.fill(RoundRectangle2D.Double(r.x, r.y, r.width, r.height, 1.0, 1.0))
            }
        }
        // Dashed ring 1.5 units outside the part; dash lengths scale with px so they look the same
        // at any scale.
        if (c.id == agentFocus) {
            g.color = AGENT
            g.stroke = BasicStroke((2.5 * px).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, floatArrayOf((6 * px).toFloat(), (4 * px).toFloat()), 0f)
            g.draw(RoundRectangle2D.Double(r.x - 1.5, r.y - 1.5, r.width + 3, r.height + 3, 2.0, 2.0))
        }
    }

    /** A multi-digit seven-segment display, each digit lit from the frame's masks. */
    private fun seg7(g: Graphics2D, c: LayoutComponent, r: Rectangle2D) {
        g.color = Color(0x15, 0x15, 0x15)
        g.fill(r)
        // One mask per digit from the frame; the digit pins use their own active-low flag when
        // set, else the part's.
        val masks = frame?.seg7(c.digits, c.segments, c.activeLow, c.digitActiveLow ?: c.activeLow)
        // Digit count: the digit pins, else the number of masks, else 1, never below 1.
        val count = max(1, if (c.digits.isNotEmpty()) c.digits.size else masks?.size ?: 1)
        val strip = min(2.5, r.height * 0.2)
        // Glyphs use only the area above the pad strip.
        val area = Rectangle2D.Double(r.x, r.y, r.width, r.height - strip)
        val cell = area.width / count
        for (d in 0 until count) {
            val mask = masks?.getOrNull(d) ?: 0
            // Each glyph starts 20% into its cell and takes half its width, leaving room on its
            // right for the point.
            val x = area.x + d * cell + cell * 0.2
            val w = cell * 0.5
            val h = area.height * 0.8
            val y = area.y + area.height * 0.1
            val t = min(w, h) * 0.14
            val segments = listOf(
                Rectangle2D.Double(x + t, y, w - 2 * t, t),                // A
                Rectangle2D.Double(x + w - t, y + t, t, h / 2 - 1.5 * t),  // B
                Rectangle2D.Double(x + w - t, y + h / 2 + t / 2, t, h / 2 - 1.5 * t), // C
                Rectangle2D.Double(x + t, y + h - t, w - 2 * t, t),        // D
                Rectangle2D.Double(x, y + h / 2 + t / 2, t, h / 2 - 1.5 * t),         // E
                Rectangle2D.Double(x, y + t, t, h / 2 - 1.5 * t),          // F
                Rectangle2D.Double(x + t, y + h / 2 - t / 2, w - 2 * t, t), // G
                Rectangle2D.Double(x + w + t, y + h - t, t, t),            // DP
            )
            // Bit k of the mask lights segment k in list order, A as bit 0 up to DP as bit 7.
            // Example: mask 6 lights B and C.
            segments.forEachIndexed { k, s ->
                g.color = if (mask and (1 shl k) != 0) LED_ON else SEG_OFF
                g.fill(s)
            }
        }
        // Pad strip along the bottom, the same rows pads() gives a seg7's pins.
        g.color = Color(0x30, 0x30, 0x30)
        g.fill(Rectangle2D.Double(r.x, r.maxY - strip, r.width, strip))
    }

    /** Pad marks: bound pins get a dot, conflicting ones a red ring, highlighted ones a bright ring. */
    private fun pins(g: Graphics2D, px: Double) {
        val m = mapping
        for (c in layout.components) for ((pin, pad) in pads(c)) {
            // Bound means the mapping has an entry for the pin; without a mapping nothing is
            // marked.
            val bound = m?.byPin?.containsKey(pin) == true
            if (bound) {
                val s = min(pad.width, pad.height) * 0.3
                g.color = if (m!!.duplicates.containsKey(pin)) CONFLICT else BOUND
                // A dot 30% of the pad's shorter side, in its top-right corner, inset 0.2.
                g.fill(Ellipse2D.Double(pad.maxX - s - 0.2, pad.y + 0.2, s, s))
            }
            if (pin in highlighted) {
                g.color = HIGHLIGHT
                g.stroke = BasicStroke((3 * px).toFloat())
                // Ring 0.6 beyond the pad, 3 pixels wide.
                g.draw(grown(pad, 0.6))
            }
        }
    }

    /** Component labels (and, with a mapping, the signals on single-pin parts), in screen pixels. */
    private fun labels(g: Graphics2D, t: AffineTransform) {
        val small = font(10f, Font.PLAIN)
        g.font = small
        for (o in layout.outlines) {
            // Outline labels are centred on the outline's centre, mapped to screen pixels.
            val c = t.transform(Point2D.Double(o.x + o.w / 2, o.y + o.h / 2), null)
            g.color = SILK.darker()
            g.drawString(o.label, (c.x - g.fontMetrics.stringWidth(o.label) / 2.0).toFloat(), (c.y + g.fontMetrics.ascent / 2.0).toFloat())
        }
        val fg = SILK
        for (c in layout.components) {
            // Headers and buses carry no label.
            if (c.kind == "header" || c.kind == "bus") continue
            val r = bounds(c)
            val anchor = when {
                // An explicit legend point wins when both coordinates are at least 0. Otherwise
                // labelSide, in any case, picks an edge 0.6 away, the bottom by default.
                c.legendX >= 0 && c.legendY >= 0 -> Point2D.Double(c.legendX, c.legendY)
                c.labelSide.equals("top", true) -> Point2D.Double(r.centerX, r.y - 0.6)
                c.labelSide.equals("left", true) -> Point2D.Double(r.x - 0.6, r.centerY)
                c.labelSide.equals("right", true) -> Point2D.Double(r.maxX + 0.6, r.centerY)
                else -> Point2D.Double(r.centerX, r.maxY + 0.6)
            }
            val p = t.transform(anchor, null)
            // Clocks with a positive rate show it after the label, as hz() formats it.
            val text = if (c.kind == "clock" && c.hz > 0) "${c.label} ${hz(c.hz)}" else c.label
            // A second line of bound signals appears only for a part with exactly one pin that the
            // mapping binds.
            val lines = listOf(text to fg) + (mapping?.let { m ->
                c.pins.takeIf { it.size == 1 }?.let { m.signalsAt(it[0]) }?.takeIf { it.isNotEmpty() }
                    ?.let { listOf(it.joinToString() to SIGNAL) }
            } ?: emptyList())
            g.font = small
            val fm = g.fontMetrics
            // Height of the whole text block, used to place it above, beside or below the anchor.
            val total = lines.size * fm.height
            lines.forEachIndexed { k, (s, color) ->
                val w = fm.stringWidth(s)
                // Left labels end at the anchor, right labels start there, and the rest are
                // centred on it.
                val x = when {
                    c.labelSide.equals("left", true) -> p.x - w
                    c.labelSide.equals("right", true) -> p.x
                    else -> p.x - w / 2.0
                }
                // Top labels end at the anchor, side labels centre on it, and bottom labels start
                // just under it.
                val top = when {
                    c.labelSide.equals("top", true) -> p.y - total
                    c.labelSide.equals("left", true) || c.labelSide.equals("right", true) -> p.y - total / 2.0
                    else -> p.y
                }
                g.color = color
                g.drawString(s, x.toFloat(), (top + k * fm.height + fm.ascent).toFloat())
            }
        }
    }

    override fun getToolTipText(event: MouseEvent): String? {
        // Off any pad the tooltip is the component's label, or none at all.
        val pin = pinAt(event.point) ?: return componentAt(event.point)?.label
        val roles = layout.pinRoles[pin]?.joinToString { it.role }.orEmpty()
        val signals = mapping?.signalsAt(pin).orEmpty()
        // Pin label, roles and signals joined with " — ", leaving out empty parts.
        return listOf(pinLabel(pin), roles, signals.joinToString()).filter { it.isNotEmpty() }.joinToString(" — ")
    }

    /**
     * The look and feel's label font, restyled and resized; a plain sans serif font if there is
     * none.
     */
    private fun font(size: Float, style: Int) = (UIManager.getFont("Label.font") ?: Font(Font.SANS_SERIF, Font.PLAIN, 12)).deriveFont(style, size)

    private fun hz(value: Long) = when {
        // Whole megahertz or kilohertz only: 50000000 gives 50MHz, 12000 gives 12kHz, 1500 gives
        // 1500Hz.
        value >= 1_000_000 && value % 1_000_000 == 0L -> "${value / 1_000_000}MHz"
        value >= 1_000 && value % 1_000 == 0L -> "${value / 1_000}kHz"
        else -> "${value}Hz"
    }

    private fun mix(a: Color, b: Color, f: Double): Color {
        // Linear blend with f clamped to 0..1; f = 0.5 between black and white gives (127, 127,
        // 127).
        val k = f.coerceIn(0.0, 1.0)
        return Color((a.red + (b.red - a.red) * k).toInt(), (a.green + (b.green - a.green) * k).toInt(), (a.blue + (b.blue - a.blue) * k).toInt())
    }

    private companion object {
        /**
         * Pixels kept free around the board on every side.
         */
        const val MARGIN = 12
        const val PREFERRED_SCALE = 5
        /** Header pin pitch, in board units (0.1 in). */
        const val PITCH = 2.54
        /** How far around a pad a click still counts, in board units. */
        const val PAD_SLACK = 0.3
        val PCB = Color(0x1E, 0x5E, 0x3B)
        val GOLD = Color(0xC9, 0xA2, 0x27)
        val CHIP = Color(0x2A, 0x2A, 0x2A)
        val LED_OFF = Color(0x5A, 0x24, 0x22)
        val LED_ON = Color(0xFF, 0x3B, 0x2F)
        val SEG_OFF = Color(0x33, 0x20, 0x20)
        val KEY_UP = Color(0x2E, 0x2E, 0x2E)
        val KEY_DOWN = Color(0x60, 0x60, 0x60)
        val SWITCH = Color(0x2F, 0x5F, 0xB0)
        val BOUND = Color(0x3D, 0x8B, 0xFF)
        /** Silkscreen white, for the labels printed on the board. */
        val SILK = Color(0xE6, 0xEF, 0xE9)
        val SIGNAL = Color(0x9C, 0xC8, 0xFF)
        val CONFLICT = Color(0xE5, 0x48, 0x4D)
        val HIGHLIGHT = Color(0xFF, 0xD5, 0x00)
        val AGENT = Color(0xFF, 0x8C, 0x1A)
        val LIVE = Color(0xE5, 0x48, 0x4D)
    }
}
