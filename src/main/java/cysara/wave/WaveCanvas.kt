package cysara.wave

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.Scrollable
import kotlin.math.max
import kotlin.math.min
import cysara.CysaraBundle
import cysara.core.WaveSignal
import cysara.core.Waveform

/**
 * The drawing half of the waveform tab: the added signals, one row each, under a time ruler.
 *
 * The names sit in a fixed column on the left; the rest shows the time window
 * [viewStart, viewStart + viewSpan), changed by [zoom], [fit] and [pan]. A click places the
 * cursor and selects the row under it; the readout reports every shown signal's value at the
 * cursor, written by [WaveSignal.displayAt].
 */
class WaveCanvas : JComponent(), Scrollable {

    private var wave: Waveform? = null
    private val signals = mutableListOf<WaveSignal>()
    /** Row of the selected signal, -1 when none. */
    private var selected = -1
    private var viewStart = 0L
    /**
     * This stays at 1 or more, because xOf, timeAt and the zoom share all divide by it.
     */
    private var viewSpan = 1L
    /** The cursor time the readout reports and edge jumps start from. */
    private var cursor = 0L
    private var readoutChanged: (String) -> Unit = {}

    /**
     * These getters scale on each read, so the sizes follow the IDE scale.
     */
    private val nameWidth get() = JBUI.scale(160)
    private val rulerHeight get() = JBUI.scale(22)
    private val rowHeight get() = JBUI.scale(26)
    private val pad get() = JBUI.scale(4)

    init {
        isFocusable = true
        isOpaque = true
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                val row = rowAt(e.y)
                // A click on the ruler or below the last row keeps the selection but still moves
                // the cursor.
                if (row in signals.indices) selected = row
                moveCursor(e.x)
                repaint()
            }

            override fun mouseDragged(e: MouseEvent) = moveCursor(e.x)
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    /** [listener] receives the readout text each time it changes. */
    fun setReadoutChanged(listener: (String) -> Unit) {
        readoutChanged = listener
    }

    /**
     * Shows [waveform]. Signals already added stay, matched by name to the new dump (a reload
     * after a new simulation keeps the chosen rows); those no longer in it are dropped.
     */
    fun load(waveform: Waveform) {
        wave = waveform
        val byName = waveform.signals.associateBy { it.name }
        val kept = signals.mapNotNull { byName[it.name] }
        signals.clear()
        signals.addAll(kept)
        // An emptied list gives -1 here, which means no selection.
        selected = min(selected, signals.lastIndex)
        // The cursor survives a reload and is clamped to the new dump's length. A negative end
        // time counts as 0.
        cursor = cursor.coerceIn(0, max(waveform.endTime, 0))
        // fit also reports, so the readout shows the kept signals at the kept cursor.
        fit()
    }

    /** Adds [signal] below the others and selects it; a signal already shown is only selected. */
    fun add(signal: WaveSignal) {
        val index = signals.indexOfFirst { it.name == signal.name }
        if (index >= 0) {
            selected = index
        } else {
            signals += signal
            selected = signals.lastIndex
        }
        changed()
    }

    fun removeSelected() {
        if (selected !in signals.indices) return
        signals.removeAt(selected)
        selected = min(selected, signals.lastIndex)
        changed()
    }

    fun clear() {
        signals.clear()
        selected = -1
        changed()
    }

    /** Scales the visible time span by [factor] (below 1 zooms in), keeping the cursor in place when it is in view. */
    fun zoom(factor: Double) {
        val full = fullSpan()
        // Example: the view is 100..300 and the cursor is at 150, so share is 0.25. A factor of
        // 0.5 gives span 100 and start 150 - 25 = 125, so the cursor stays a quarter of the way
        // in.
        val anchor = if (cursor in viewStart..viewStart + viewSpan) cursor else viewStart + viewSpan / 2
        val share = (anchor - viewStart).toDouble() / viewSpan
        // The span never drops below MIN_SPAN unless the whole dump is shorter, and never grows
        // wider than the dump.
        viewSpan = (viewSpan * factor).toLong().coerceIn(min(MIN_SPAN, full), full)
        viewStart = (anchor - share * viewSpan).toLong()
        clampView()
        repaint()
    }

    /** Shows the whole dump. */
    fun fit() {
        viewStart = 0
        viewSpan = fullSpan()
        revalidate()
        repaint()
        report()
    }

    /** Moves the view by [fraction] of its span; negative goes back in time. */
    fun pan(fraction: Double) {
        // toLong truncates, so a small fraction of a short span may not move the view at all.
        viewStart += (viewSpan * fraction).toLong()
        clampView()
        repaint()
    }

    /**
     * Moves the cursor to the selected signal's next or previous rising or falling edge (the
     * first row when none is selected), and scrolls the view there when the edge is outside it.
     */
    fun jumpToEdge(rising: Boolean, forward: Boolean) {
        val signal = signals.getOrNull(selected) ?: signals.firstOrNull() ?: return
        // The search starts from the current cursor. When there is no such edge, nothing changes.
        val time = signal.edge(cursor, rising, forward) ?: return
        cursor = time
        if (time < viewStart || time > viewStart + viewSpan) {
            viewStart = time - viewSpan / 2
            clampView()
        }
        repaint()
        report()
    }

    /**
     * This is at least 1, so a missing or zero-length dump still gives a nonzero span.
     */
    private fun fullSpan(): Long = max(wave?.endTime ?: 0, 1)

    private fun clampView() {
        // max(..., 0) keeps the range valid when the span covers the whole dump.
        viewStart = viewStart.coerceIn(0, max(fullSpan() - viewSpan, 0))
    }

    private fun changed() {
        revalidate()
        repaint()
        report()
    }

    private fun report() {
        readoutChanged(
            if (signals.isEmpty()) CysaraBundle.message("waveform.empty")
            else (listOf(timeText(cursor)) + signals.map { "${it.name} = ${it.displayAt(cursor)}" })
                .joinToString("    "),
        )
    }

    private fun moveCursor(x: Int) {
        // Clicks in the name column never move the cursor, and without a dump there is no time to
        // move to.
        if (wave == null || x < nameWidth) return
        cursor = timeAt(x).coerceIn(0, fullSpan())
        repaint()
        report()
    }

    /**
     * Points below the last row give indices past the list, and callers check them against
     * signals.indices.
     */
    private fun rowAt(y: Int): Int = if (y < rulerHeight) -1 else (y - rulerHeight) / rowHeight

    /**
     * This is at least 1, so a very narrow component never divides by zero.
     */
    private fun waveWidth(): Int = max(width - nameWidth - pad, 1)

    /**
     * Example: nameWidth 160, waveWidth 400, view 0..1000 and x 360 give time 500.
     */
    private fun timeAt(x: Int): Long = viewStart + ((x - nameWidth).toDouble() * viewSpan / waveWidth()).toLong()

    private fun xOf(time: Long): Int = nameWidth + ((time - viewStart).toDouble() * waveWidth() / viewSpan).toInt()

    /**
     * A time in the dump's unit: with timescale "10ns", time 3 reads "30 ns". A timescale that
     * does not read as number and unit leaves the bare count.
     */
    private fun timeText(time: Long): String {
        // Without a dump or a timescale, only the bare count is shown.
        val scale = TIMESCALE.matchEntire(wave?.timescale?.trim().orEmpty()) ?: return time.toString()
        // Example: with timescale "100ps", time 7 reads "700 ps".
        return "${time * scale.groupValues[1].toLong()} ${scale.groupValues[2]}"
    }

    override fun getPreferredSize(): Dimension =
        Dimension(nameWidth + JBUI.scale(400), rulerHeight + rowHeight * max(signals.size, 1) + pad)

    // The width always follows the scroll pane, since time is scrolled by [pan]; rows scroll
    // vertically one at a time, and a few rows still fill the pane's height.
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = rowHeight
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) =
        max(visibleRect.height - rowHeight, rowHeight)
    override fun getScrollableTracksViewportWidth() = true
    /**
     * The canvas stretches to the pane's height only while the pane is taller than its rows.
     */
    override fun getScrollableTracksViewportHeight() = (parent?.height ?: 0) > preferredSize.height

    override fun paintComponent(g0: Graphics) {
        // Drawing uses a copy, so the hints, colour and clip never reach the caller's Graphics.
        // The finally block disposes it, including on the early return.
        val g = g0.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            g.color = UIUtil.getPanelBackground()
            g.fillRect(0, 0, width, height)
            g.font = JBUI.Fonts.label()
            // Without a dump, only the background is painted.
            if (wave == null) return
            paintRuler(g)
            signals.forEachIndexed { row, signal -> paintRow(g, row, signal) }
            g.color = JBColor.border()
            g.drawLine(nameWidth - 1, 0, nameWidth - 1, height)
            val x = xOf(cursor)
            if (cursor in viewStart..viewStart + viewSpan) {
                g.color = CURSOR
                g.drawLine(x, 0, x, height)
            }
        } finally {
            g.dispose()
        }
    }

    /** Ticks at a round step of about one per 100 pixels, labelled in the dump's unit. */
    private fun paintRuler(g: Graphics2D) {
        g.color = JBColor.border()
        g.drawLine(0, rulerHeight - 1, width, rulerHeight - 1)
        // wanted is the number of time units in about 100 pixels. The step is the smallest of 1, 2
        // or 5 times a power of ten that reaches it. Example: span 1000 over 400 px wants 250, and
        // the loop goes 1, 10, 100, 500.
        val wanted = max(viewSpan * JBUI.scale(100) / waveWidth(), 1)
        var step = 1L
        while (step < wanted) {
            step = when {
                wanted <= step * 2 -> step * 2
                wanted <= step * 5 -> step * 5
                else -> step * 10
            }
        }
        val fm = g.fontMetrics
        // This rounds up to the first multiple of step at or after viewStart. Example: start 130
        // with step 50 gives 150.
        var t = (viewStart + step - 1) / step * step
        while (t <= viewStart + viewSpan) {
            val x = xOf(t)
            g.color = JBColor.border()
            g.drawLine(x, rulerHeight - pad, x, rulerHeight - 1)
            g.color = UIUtil.getContextHelpForeground()
            g.drawString(timeText(t), x + 2, rulerHeight - pad - fm.descent)
            t += step
        }
    }

    private fun paintRow(g: Graphics2D, row: Int, signal: WaveSignal) {
        val top = rulerHeight + row * rowHeight
        val fm = g.fontMetrics
        if (row == selected) {
            g.color = UIUtil.getListSelectionBackground(hasFocus())
            g.fillRect(0, top, nameWidth - 1, rowHeight)
            g.color = UIUtil.getListSelectionForeground(hasFocus())
        } else {
            g.color = UIUtil.getLabelForeground()
        }
        // This baseline centres the text vertically in the row.
        val baseline = top + (rowHeight + fm.ascent - fm.descent) / 2
        g.drawString(clipText(signal.name, nameWidth - 2 * pad, g), pad, baseline)

        val high = top + pad
        val low = top + rowHeight - pad
        val end = viewStart + viewSpan
        val last = wave?.endTime ?: 0
        // The segment in force at the left edge, then each change up to the right edge.
        var i = signal.indexAt(viewStart)
        val clip = g.clip
        // The clip keeps the trace out of the name column and the neighbouring rows. The old clip
        // is restored after the loop.
        g.clipRect(nameWidth, top, waveWidth(), rowHeight)
        while (true) {
            val from = if (i < 0) viewStart else max(signal.changes[i].time, viewStart)
            // The last segment runs to the dump's end or to the view's end, whichever is later.
            val to = if (i + 1 <= signal.changes.lastIndex) signal.changes[i + 1].time else max(last, end)
            val value = if (i < 0) "x" else signal.changes[i].value
            val x0 = xOf(from)
            val x1 = xOf(min(to, end))
            val known = value.all { it == '0' || it == '1' }
            g.color = if (known) WAVE else UNKNOWN
            if (signal.width == 1) {
                val y = when (value) {
                    "1" -> high
                    "0" -> low
                    else -> (high + low) / 2
                }
                g.drawLine(x0, y, x1, y)
                // The vertical step into the next value.
                if (to < end && i + 1 <= signal.changes.lastIndex) g.drawLine(x1, high, x1, low)
            } else {
                // A bus value is a band; its ends slant where the value changes, not where the
                // view cuts it.
                val slope = min(pad, max((x1 - x0) / 2, 0))
                val left = if (from > viewStart) slope else 0
                val right = if (to < end) slope else 0
                val middle = (high + low) / 2
                g.drawLine(x0 + left, high, x1 - right, high)
                g.drawLine(x0 + left, low, x1 - right, low)
                if (left > 0) {
                    g.drawLine(x0, middle, x0 + left, high)
                    g.drawLine(x0, middle, x0 + left, low)
                }
                if (right > 0) {
                    g.drawLine(x1 - right, high, x1, middle)
                    g.drawLine(x1 - right, low, x1, middle)
                }
                // A value is written only where there is room for more than one digit.
                val room = x1 - x0 - left - right - 2
                if (room > fm.charWidth('0')) {
                    val text = clipText(signal.displayAt(from), room, g)
                    g.color = UIUtil.getLabelForeground()
                    g.drawString(text, x0 + left + 1, baseline)
                }
            }
            if (to >= end || i + 1 > signal.changes.lastIndex) break
            i++
        }
        g.clip = clip
    }

    /** [text] cut to [room] pixels, ending in "…" when cut. */
    private fun clipText(text: String, room: Int, g: Graphics2D): String {
        val fm = g.fontMetrics
        if (fm.stringWidth(text) <= room) return text
        var n = text.length
        // When even "…" alone does not fit, n reaches 0 and the result is empty.
        while (n > 0 && fm.stringWidth(text.take(n) + "…") > room) n--
        return if (n == 0) "" else text.take(n) + "…"
    }

    private companion object {
        /** The narrowest view, in dump time units. */
        const val MIN_SPAN = 10L
        /**
         * This matches a count and then letters, with optional space between them, such as "1 ns"
         * or "10ns".
         */
        val TIMESCALE = Regex("""(\d+)\s*([a-zA-Z]+)""")
        /**
         * JBColor takes the light-theme colour first, then the dark one.
         */
        val WAVE = JBColor(0x2E7D32, 0x6BBF59)
        val UNKNOWN = JBColor(0xC62828, 0xE06C75)
        val CURSOR = JBColor(0xE08A00, 0xE5A50A)
    }
}
