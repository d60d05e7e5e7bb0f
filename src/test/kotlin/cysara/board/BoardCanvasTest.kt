/*
 * Drives BoardCanvas directly on a bundled layout with synthetic mouse events. at() maps board
 * coordinates through the canvas transform into component pixels. pinAt resolves such a point to a
 * pin id. Dispatched presses and releases reach onPinClicked, or onKey once setLive(true) is
 * called. The fixed 700 by 500 size gives the transform a known component size without a window.
 */
package cysara.board

import java.awt.event.MouseEvent
import java.awt.geom.Point2D
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import cysara.core.BoardLayout

class BoardCanvasTest {
    private val layout = BoardLayout.bundled("know-n3010")!!
    private val canvas = BoardCanvas(layout).apply { setSize(700, 500) }

    /** The component pixel of a board point. */
    private fun at(x: Double, y: Double) = canvas.transform().transform(Point2D.Double(x, y), null)

    /**
     * Each event has button 1 and its down mask with the given click count; dispatchEvent delivers
     * it to the canvas synchronously.
     */
    private fun mouse(id: Int, p: Point2D, clicks: Int = 1) = canvas.dispatchEvent(
        MouseEvent(canvas, id, 0L, MouseEvent.BUTTON1_DOWN_MASK, p.x.toInt(), p.y.toInt(), clicks, false, MouseEvent.BUTTON1),
    )

    @Test
    fun `pins are found under their parts, header pads and display pads`() {
        assertEquals("87", canvas.pinAt(at(61.5, 45.0)))              // led1 at (60, 44), 3 x 2
        // 2.5 × 2.54 = 6.35, so x = 56.35 lies on the third pad of the 2.54-spaced header.
        assertEquals("30", canvas.pinAt(at(50 + 2.5 * 2.54, 6.0)))     // j1's third pad
        assertEquals("128", canvas.pinAt(at(62 + 4.5 * 2.5, 28.75)))   // seg: 4 digit pads, then A
        assertNull(canvas.pinAt(at(45.0, 60.0)))                       // bare board
    }

    @Test
    fun `clicks report pins, and live presses drive keys and latch switches`() {
        val clicked = mutableListOf<String>()
        val presses = mutableListOf<Triple<String, Boolean, Boolean>>()
        canvas.onPinClicked = { clicked += it }
        canvas.onKey = { c, down, latch -> presses += Triple(c.id, down, latch) }

        val led = at(61.5, 45.0)
        mouse(MouseEvent.MOUSE_PRESSED, led); mouse(MouseEvent.MOUSE_RELEASED, led)
        assertEquals(listOf("87"), clicked)

        canvas.setLive(true)
        val key = at(63.0, 63.0)
        mouse(MouseEvent.MOUSE_PRESSED, key); mouse(MouseEvent.MOUSE_RELEASED, key)
        // A double click on the key arrives with latch true and a single click with latch false;
        // the switch reports latch true even on a single click.
        mouse(MouseEvent.MOUSE_PRESSED, key, clicks = 2); mouse(MouseEvent.MOUSE_RELEASED, key, clicks = 2)
        val switch = at(14.5, 64.0)
        mouse(MouseEvent.MOUSE_PRESSED, switch); mouse(MouseEvent.MOUSE_RELEASED, switch)
        assertEquals(listOf(
            Triple("key1", true, false), Triple("key1", false, false),
            Triple("key1", true, true), Triple("key1", false, true),
            Triple("sw1", true, true), Triple("sw1", false, true),
        ), presses)
        // The live presses add nothing to clicked.
        assertEquals(listOf("87"), clicked)
    }
}
